/*
 * Binds the shared Audioplayer base to one module's playlist data and info-dialog state. The
 * playlist overrides delegate to static methods of
 * Audioplayer_1591495105_dc11ed4979_PlaylistManager, and createExpandIntent adds this module's
 * resource arrays. Its dialog shows genre and location in place of year and description, and the
 * callbacks fill location from the item's location. The four create* factories return objects
 * bound to this activity. Those objects write the track fields, showingTrackInfo and errorMessage
 * directly, then call composeInfoText before dialog 2 is shown.
 */
package com.torbevan.pashaei.habibullahapp;

import android.content.Intent;

/**
 * The audio-player module whose playlist is loaded, expanded and saved by
 * Audioplayer_1591495105_dc11ed4979_PlaylistManager.
 */
public class Audioplayer_1591495105_dc11ed4979 extends Audioplayer {
    /** The message of the last track that could not be played. */
    String errorMessage;
    /** Dialog 2's values. */
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackLocation;
    /** Set while dialog 2 shows. */
    boolean showingTrackInfo;

    /** Composes dialog 2's text from the info fields. */
    void composeInfoText() {
        // Lines are joined as title, artist, album, genre, comment, location, and then trimmed. An
        // empty field still passes through infoLine.
        infoText = (infoLine(R.string.info_title, trackTitle)
                + infoLine(R.string.info_artist, trackArtist)
                + infoLine(R.string.info_album, trackAlbum)
                + infoLine(R.string.info_genre, trackGenre)
                + infoLine(R.string.info_comment, trackComment)
                + infoLine(R.string.info_location, trackLocation)).trim();
    }

    @Override
    String getPlaylistPrefix() {
        return Audioplayer_1591495105_dc11ed4979_PlaylistManager.getPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1591495105_dc11ed4979_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Intent createExpandIntent(String filename) {
        // The files, titles, descriptions and track-type arrays go to the manager as resource ids,
        // together with the flag true.
        return Audioplayer_1591495105_dc11ed4979_PlaylistManager.createExpandIntent(this, filename, R.array.Audioplayer_1591495105_dc11ed4979_files,
                R.array.Audioplayer_1591495105_dc11ed4979_titles, R.array.Audioplayer_1591495105_dc11ed4979_descriptions,
                R.array.Audioplayer_1591495105_dc11ed4979_track_types, true);
    }

    @Override
    Playlist getCurrentPlaylist() {
        // The loaded playlist is read from and written to the manager's static methods rather than
        // this instance.
        return Audioplayer_1591495105_dc11ed4979_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1591495105_dc11ed4979_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    MediaSourceLoader.PlayerCallback createPlayerCallback(AudioItem item) {
        // A new callback is built for each request, and it captures the item so the loaded source
        // is played as that item.
        return new Audioplayer_1591495105_dc11ed4979_PlayerCallback(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1591495105_dc11ed4979_TrackInfoCallback(this, item);
    }

    @Override
    Runnable createNoTrackInfo(AudioItem item) {
        return new Audioplayer_1591495105_dc11ed4979_NoTrackInfo(this, item);
    }

    @Override
    Runnable createTrackInfoTimeout() {
        return new Audioplayer_1591495105_dc11ed4979_TrackInfoTimeout(this);
    }

    @Override
    String getErrorMessage() {
        // This holds only messages stored by the player callback for codes -3 or -1.
        return errorMessage;
    }

    @Override
    boolean isShowingTrackInfo() {
        // The callbacks also set showingTrackInfo directly, so this getter sees their writes as
        // well as those made through setShowingTrackInfo.
        return showingTrackInfo;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        showingTrackInfo = showing;
    }
}
