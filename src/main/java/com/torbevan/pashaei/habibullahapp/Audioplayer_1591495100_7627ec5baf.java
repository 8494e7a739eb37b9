/*
 * Binds the shared Audioplayer base to one module's playlist data and info-dialog state. The
 * playlist overrides all delegate to static methods of AudioplayerPlaylistManager, and
 * createExpandIntent adds this module's resource arrays. The four create* factories return
 * callbacks and runnables bound to this activity, and to an item where one is passed. Those
 * objects write the info fields, infoLoaded and lastErrorMessage directly, then call
 * composeInfoText before dialog 2 is shown. The state they leave is read back through
 * getErrorMessage and isShowingTrackInfo.
 */
package com.torbevan.pashaei.habibullahapp;

import android.content.Intent;

/**
 * The audio-player module whose playlist is loaded, expanded and saved by
 * AudioplayerPlaylistManager.
 */
public class Audioplayer_1591495100_7627ec5baf extends Audioplayer {
    /** The message of the last track that could not be played. */
    String lastErrorMessage;
    /** Dialog 2's values. */
    String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription;
    /** Set while dialog 2 shows. */
    boolean infoLoaded;

    /** Composes dialog 2's text from the info fields. */
    void composeInfoText() {
        // The six labelled lines are joined in a fixed order: title, artist, album, year, comment,
        // description. The joined text is trimmed, so whitespace at either end of the result is
        // dropped.
        infoText = (infoLine(R.string.info_title, infoTitle)
                + infoLine(R.string.info_artist, infoArtist)
                + infoLine(R.string.info_album, infoAlbum)
                + infoLine(R.string.info_year, infoYear)
                + infoLine(R.string.info_comment, infoComment)
                + infoLine(R.string.info_description, infoDescription)).trim();
    }

    @Override
    String getPlaylistPrefix() {
        return AudioplayerPlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return AudioplayerPlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Intent createExpandIntent(String filename) {
        // The files, titles, descriptions and track-type arrays are passed as resource ids,
        // together with the flag true. Renaming or reordering these arrays changes what an
        // expanded playlist holds.
        return AudioplayerPlaylistManager.createExpandIntent(this, filename, R.array.Audioplayer_1591495100_7627ec5baf_files,
                R.array.Audioplayer_1591495100_7627ec5baf_titles, R.array.Audioplayer_1591495100_7627ec5baf_descriptions,
                R.array.Audioplayer_1591495100_7627ec5baf_track_types, true);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return AudioplayerPlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    MediaSourceLoader.PlayerCallback createPlayerCallback(AudioItem item) {
        // Each call builds a new callback that captures this item, so a result is always played as
        // the item it was requested for.
        return new Audioplayer_1591495100_7627ec5baf_PlayerCallback(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1591495100_7627ec5baf_TrackInfoCallback(this, item);
    }

    @Override
    Runnable createNoTrackInfo(AudioItem item) {
        return new Audioplayer_1591495100_7627ec5baf_NoTrackInfo(this, item);
    }

    @Override
    Runnable createTrackInfoTimeout() {
        return new Audioplayer_1591495100_7627ec5baf_TrackInfoTimeout(this);
    }

    @Override
    String getErrorMessage() {
        return lastErrorMessage;
    }

    @Override
    boolean isShowingTrackInfo() {
        // The callbacks write infoLoaded directly as well as through setShowingTrackInfo, so both
        // paths change this one flag.
        return infoLoaded;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        infoLoaded = showing;
    }
}
