/*
 * Binds the shared Audioplayer base to one module's playlist data and info-dialog state. The
 * playlist overrides delegate to static methods of Audioplayer_Module_PlaylistManager, and
 * createExpandIntent adds this module's resource arrays. The create* factories return callbacks
 * and runnables that write the info fields, infoDialogShowing and errorPath directly, then call
 * composeInfoText before dialog 2 is shown. Its dialog ends with a location line filled from the
 * item's location.
 */
package com.torbevan.pashaei.habibullahapp;

import android.content.Intent;

/**
 * The audio-player module whose playlist is loaded, expanded and saved by
 * Audioplayer_Module_PlaylistManager.
 */
public class Audioplayer_Activity extends Audioplayer {
    /** The message of the last track that could not be played. */
    String errorPath;
    /** Dialog 2's values. */
    String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath;
    /** Set while dialog 2 shows. */
    boolean infoDialogShowing;

    /** Composes dialog 2's text from the info fields. */
    void composeInfoText() {
        // The order is title, artist, album, year, comment, location. Only the ends of the joined
        // text are trimmed.
        infoText = (infoLine(R.string.info_title, infoTitle)
                + infoLine(R.string.info_artist, infoArtist)
                + infoLine(R.string.info_album, infoAlbum)
                + infoLine(R.string.info_year, infoYear)
                + infoLine(R.string.info_comment, infoComment)
                + infoLine(R.string.info_location, infoPath)).trim();
    }

    @Override
    String getPlaylistPrefix() {
        return Audioplayer_Module_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_Module_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Intent createExpandIntent(String filename) {
        // The four module resource arrays are passed by id, together with the flag true.
        return Audioplayer_Module_PlaylistManager.createExpandIntent(this, filename, R.array.Audioplayer_Activity_files,
                R.array.Audioplayer_Activity_titles, R.array.Audioplayer_Activity_descriptions,
                R.array.Audioplayer_Activity_track_types, true);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_Module_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_Module_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    MediaSourceLoader.PlayerCallback createPlayerCallback(AudioItem item) {
        return new Audioplayer_Activity_PlayerCallback(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_Activity_TrackInfoCallback(this, item);
    }

    @Override
    Runnable createNoTrackInfo(AudioItem item) {
        return new Audioplayer_Activity_NoTrackInfo(this, item);
    }

    @Override
    Runnable createTrackInfoTimeout() {
        return new Audioplayer_Activity_TrackInfoTimeout(this);
    }

    @Override
    String getErrorMessage() {
        // errorPath is filled from the string argument that the player callback receives for
        // results -3 and -1.
        return errorPath;
    }

    @Override
    boolean isShowingTrackInfo() {
        // Both the callbacks and setShowingTrackInfo write infoDialogShowing, so this getter
        // reflects either path.
        return infoDialogShowing;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        infoDialogShowing = showing;
    }
}
