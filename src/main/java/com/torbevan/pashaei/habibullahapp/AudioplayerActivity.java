/*
 * Ties each hook of Audioplayer to the static methods of
 * Audioplayer_1591495102_4f88f20b9c_PlaylistManager and to this module's own callback and runnable
 * classes, each given this activity. It holds the state those classes fill: the last error
 * message, the six track-info fields and whether dialog 2 shows, and composeInfoText turns the
 * fields into dialog 2's text.
 */
package com.torbevan.pashaei.habibullahapp;

import android.content.Intent;

/**
 * The audio-player module whose playlist is loaded, expanded and saved by
 * Audioplayer_1591495102_4f88f20b9c_PlaylistManager.
 */
public class AudioplayerActivity extends Audioplayer {
    /** The message of the last track that could not be played. */
    String statusMessage;
    /** Dialog 2's values. */
    String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription;
    /** Set while dialog 2 shows. */
    boolean showingTrackInfo;

    /** Composes dialog 2's text from the info fields. */
    void composeInfoText() {
        // Empty fields add no line, and trim drops the last newline; with only a title and a year
        // set, the text is two lines with no trailing newline, and with none set it is empty.
        infoText = (infoLine(R.string.info_title, infoTitle)
                + infoLine(R.string.info_artist, infoArtist)
                + infoLine(R.string.info_album, infoAlbum)
                + infoLine(R.string.info_year, infoYear)
                + infoLine(R.string.info_comment, infoComment)
                + infoLine(R.string.info_description, infoDescription)).trim();
    }

    @Override
    String getPlaylistPrefix() {
        return Audioplayer_1591495102_4f88f20b9c_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1591495102_4f88f20b9c_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Intent createExpandIntent(String filename) {
        // The module's file, title, description and track-type arrays are passed by resource id,
        // with the last argument passed as true.
        return Audioplayer_1591495102_4f88f20b9c_PlaylistManager.createExpandIntent(this, filename, R.array.AudioplayerActivity_files,
                R.array.AudioplayerActivity_titles, R.array.AudioplayerActivity_descriptions,
                R.array.AudioplayerActivity_track_types, true);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1591495102_4f88f20b9c_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1591495102_4f88f20b9c_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    MediaSourceLoader.PlayerCallback createPlayerCallback(AudioItem item) {
        return new AudioplayerActivity_PlayerCallback(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new AudioplayerActivity_TrackInfoCallback(this, item);
    }

    @Override
    Runnable createNoTrackInfo(AudioItem item) {
        return new AudioplayerActivity_NoTrackInfo(this, item);
    }

    @Override
    Runnable createTrackInfoTimeout() {
        return new AudioplayerActivity_TrackInfoTimeout(this);
    }

    @Override
    String getErrorMessage() {
        // Read by playItem right after the player callback's onError.
        return statusMessage;
    }

    @Override
    boolean isShowingTrackInfo() {
        return showingTrackInfo;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        // Set on restore and by this module's classes, and cleared when dialog 2 is dismissed.
        showingTrackInfo = showing;
    }
}
