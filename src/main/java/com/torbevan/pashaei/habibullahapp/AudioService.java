/*
 * Keeps one MediaPlayer, made in onCreate and released in onDestroy. An ACTION_PLAY start plays
 * its path and remembers its location, the track's URL. When a track ends, that location is looked
 * up in the static playlist set through onPlaylistLoaded or onPlaylistExpanded, and the next track
 * is played. The service cannot be bound and is not restarted by the system.
 */
package com.torbevan.pashaei.habibullahapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays audio with one MediaPlayer. It plays the source it is sent with ACTION_PLAY, and when that
 * ends, the next track of the playlist that a PlaylistManager handed it last.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener {
    static final String ACTION_PLAY = "com.torbevan.pashaei.habibullahapp.AudioService.action.PLAY";
    static final String EXTRA_LOCATION = "com.torbevan.pashaei.habibullahapp.AudioService.extra.LOCATION";
    static final String EXTRA_PATH = "com.torbevan.pashaei.habibullahapp.AudioService.extra.PATH";

    /**
     * Static so that it does not belong to any one service instance; volatile so onCompletion sees
     * the last playlist handed in from any thread.
     */
    private static volatile Playlist playlist;

    MediaPlayer player;
    /**
     * The URL used to find the track in the playlist, which can differ from the path the player
     * reads, such as a cached file.
     */
    private String location;

    static Intent createPlayIntent(Context context, MediaSource source) {
        Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
        intent.putExtra(EXTRA_LOCATION, source.location);
        intent.putExtra(EXTRA_PATH, source.path);
        return intent;
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_PLAY.equals(intent.getAction()))
            play(intent.getStringExtra(EXTRA_LOCATION), intent.getStringExtra(EXTRA_PATH));
        return START_NOT_STICKY;
    }

    private void play(String trackLocation, String path) {
        location = trackLocation;
        try {
            // Reset puts a player that has already played or failed back into its idle state,
            // which setDataSource needs; prepare is synchronous, so this waits until the source is
            // ready.
            player.reset();
            player.setDataSource(path);
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Goes on with the track after the one that ended, when the playlist holds it.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Read once into a local so the whole lookup uses one playlist.
        Playlist current = playlist;
        if (current == null)
            return;
        // The loop stops before the last track, so playback ends there; with three tracks, i runs
        // 0 and 1, and a match on the third finds nothing. With duplicate locations the first
        // match wins.
        for (int i = 0; i + 1 < current.tracks.size(); i++) {
            if (current.tracks.get(i).location.equals(location)) {
                AudioItem next = current.tracks.get(i + 1);
                // The next track is played from its URL for both arguments, never from a cached
                // file.
                play(next.location, next.location);
                return;
            }
        }
    }

    @Override
    public void onDestroy() {
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
