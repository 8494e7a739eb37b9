/*
 * Runs the Audioplayer_1591495098_c039573276 PlaylistManager intent service directly with LOAD,
 * EXPAND, SAVE and CANCEL intents, and checks the local broadcasts it sends, the status it stores
 * and read back with readStatus, its static current playlist, and the playlist files it writes.
 * run builds a fresh service for each intent and handles it synchronously; deliver then idles the
 * main looper so LocalBroadcastManager hands queued broadcasts to the receiver, and drains what
 * arrived. Two tests pass the resulting tracks to a real AudioService to show that playback
 * continues to the next track.
 */
package com.torbevan.pashaei.habibullahapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcast names are built from this module-specific prefix, while every extra
     * uses the shorter prefix X without the module name.
     */
    private static final String NAME = "com.torbevan.pashaei.habibullahapp.Audioplayer_1591495098_c039573276.PlaylistManager.";
    private static final String X = "com.torbevan.pashaei.habibullahapp.PlaylistManager.extra.";
    private static final String LOADED = NAME + "broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED = NAME + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPANDED = NAME + "broadcast.PLAYLIST_EXPANDED";
    private static final String SAVED = NAME + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = NAME + "broadcast.ERROR";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the maximum age passed to each load.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private Application app;
    /**
     * Every broadcast the receiver gets is kept until deliver drains it.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Audioplayer_1591495098_c039573276_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR})
            filter.addAction(action);
        // A filter matches an intent only when all of the intent's categories are in the filter,
        // so adding DEFAULT also admits broadcasts that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void loadOfAbsentFileIsNotFound() {
        // A file that does not exist yields NOT_LOADED with NOT_FOUND, echoes the filename, and
        // leaves no current playlist.
        List<Intent> got = run(Audioplayer_1591495098_c039573276_PlaylistManager.createLoadIntent(app, "absent.json"));

        assertOutcome(got, NOT_LOADED, LoadStatus.NOT_FOUND);
        assertEquals("absent.json", got.get(0).getStringExtra(X + "FILENAME"));
        assertNull(Audioplayer_1591495098_c039573276_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandSavesTracksAndDetailsThatLoadReadsBack() {
        Audioplayer_1591495098_c039573276_PlaylistManager.setCurrentPlaylist(playlist());
        List<Intent> got = run(expand("lessons.json"));

        // Expanding with save-after sends exactly two broadcasts in order, EXPANDED then SAVED,
        // and the stored status ends as SAVED.
        assertEquals(2, got.size());
        assertEquals(EXPANDED, got.get(0).getAction());
        assertEquals("pl-1", got.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(SAVED, got.get(1).getAction());
        assertEquals(LoadStatus.SAVED, Audioplayer_1591495098_c039573276_PlaylistManager.readStatus(app));
        assertExpanded(Audioplayer_1591495098_c039573276_PlaylistManager.getCurrentPlaylist());

        // With the in-memory playlist cleared, the following LOAD can only fill it from the file,
        // and a file just written is within DAY, so the status is FRESH.
        Audioplayer_1591495098_c039573276_PlaylistManager.setCurrentPlaylist(null);
        got = run(load("lessons.json", DAY));

        assertEquals(1, got.size());
        assertEquals(LOADED, got.get(0).getAction());
        assertEquals("pl-1", got.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(LoadStatus.FRESH, Audioplayer_1591495098_c039573276_PlaylistManager.readStatus(app));
        assertExpanded(Audioplayer_1591495098_c039573276_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void audioServiceGoesOnWithTheNextTrackOfTheLoadedPlaylist() {
        Audioplayer_1591495098_c039573276_PlaylistManager.setCurrentPlaylist(playlist());
        run(expand("next.json"));
        // The load replaces the current playlist with the one read back from next.json, so
        // playback uses what the file held.
        run(load("next.json", DAY));
        assertPlaysOnFromFirstTrack(Audioplayer_1591495098_c039573276_PlaylistManager.getCurrentPlaylist().tracks);
    }

    @Test
    public void expandHandsAudioServiceTheExpandedPlaylist() {
        Audioplayer_1591495098_c039573276_PlaylistManager.setCurrentPlaylist(playlist());
        run(expand("expanded.json"));
        assertPlaysOnFromFirstTrack(Audioplayer_1591495098_c039573276_PlaylistManager.getCurrentPlaylist().tracks);
    }

    /** AudioService plays the first track, and when it ends, the second. */
    private void assertPlaysOnFromFirstTrack(List<AudioItem> tracks) {
        for (AudioItem track : tracks)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.location), new ShadowMediaPlayer.MediaInfo(1000, 0));

        // The play intent carries only the first track, so reaching track 1 after completion shows
        // the service took the next track from the playlist the manager holds.
        AudioService service = Robolectric.buildService(AudioService.class, AudioService.createPlayIntent(app,
                new MediaSource(tracks.get(0).location, tracks.get(0).location))).create().startCommand(0, 1).get();
        shadowOf(service.player).invokeCompletionListener();
        assertEquals(DataSource.toDataSource(tracks.get(1).location), shadowOf(service.player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
    }

    @Test
    public void saveWritesCurrentPlaylistToFile() throws Exception {
        Playlist playlist = playlist();
        // playlist() has no tracks, so one is added to have a location to compare after reading
        // the file back.
        playlist.tracks.add(new AudioItem("One", "First", "https://a.example/1.mp3", "audio/mpeg"));
        Audioplayer_1591495098_c039573276_PlaylistManager.setCurrentPlaylist(playlist);

        List<Intent> got = run(intent("SAVE", "saved.json"));

        assertEquals(1, got.size());
        assertEquals(SAVED, got.get(0).getAction());
        assertEquals("saved.json", got.get(0).getStringExtra(X + "FILENAME"));
        assertEquals(LoadStatus.SAVED, Audioplayer_1591495098_c039573276_PlaylistManager.readStatus(app));
        assertTrue(new File(app.getFilesDir(), "saved.json").exists());
        // The saved file is read back through PlaylistFile rather than through the manager, to
        // check the on-disk contents themselves.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "saved.json");
        assertEquals("pl-1", file.getPlaylist(app).id);
        assertEquals("https://a.example/1.mp3", file.getPlaylist(app).tracks.get(0).location);
    }

    @Test
    public void loadRejectsStaleFutureUnnamedAndCancelled() throws Exception {
        long now = System.currentTimeMillis();
        // Worked numbers: this timestamp is 86,400,000 + 3,600,000 ms old, beyond the one-day
        // limit, so STALE.
        writeWithTimestamp("old.json", now - DAY - 60 * 60 * 1000);
        assertOutcome(run(load("old.json", DAY)), NOT_LOADED, LoadStatus.STALE);

        // A timestamp 3,600,000 ms in the future is also STALE, so a negative age is rejected as
        // well.
        writeWithTimestamp("future.json", now + 60 * 60 * 1000);
        assertOutcome(run(load("future.json", DAY)), NOT_LOADED, LoadStatus.STALE);

        // An empty filename counts as an error (ERROR_LOADING) rather than as a missing file.
        assertOutcome(run(load("", DAY)), ERROR, LoadStatus.ERROR_LOADING);
        assertNull(Audioplayer_1591495098_c039573276_PlaylistManager.getCurrentPlaylist());

        // A fresh file, which would load, is discarded after a CANCEL on the same instance.
        writeWithTimestamp("fresh.json", now);
        IntentServiceController<Audioplayer_1591495098_c039573276_PlaylistManager> controller =
                Robolectric.buildIntentService(Audioplayer_1591495098_c039573276_PlaylistManager.class,
                        load("fresh.json", DAY)).create();
        // CANCEL is delivered through onStartCommand before the queued LOAD is handled, so the
        // same instance then discards the fresh file and reports CANCELLED_LOADING.
        controller.get().onStartCommand(intent("CANCEL", null), 0, 1);
        controller.handleIntent();
        assertOutcome(deliver(), ERROR, LoadStatus.CANCELLED_LOADING);
        assertNull(Audioplayer_1591495098_c039573276_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandAndSaveWithoutCurrentPlaylistFail() {
        // setUp cleared the current playlist, so there is nothing to expand or save.
        assertOutcome(run(expand("x.json")), ERROR, LoadStatus.ERROR_EXPANDING);

        assertOutcome(run(intent("SAVE", "x.json")), ERROR, LoadStatus.ERROR_SAVING);
        // A failed save leaves no file behind.
        assertFalse(new File(app.getFilesDir(), "x.json").exists());
    }

    private static Playlist playlist() {
        Playlist playlist = new Playlist("pl-1", "Lessons");
        playlist.description = "Daily lessons";
        playlist.url = "https://example.com/lessons";
        playlist.author = "A. Teacher";
        playlist.imageUrl = "https://example.com/lessons.png";
        return playlist;
    }

    /**
     * The metadata must equal playlist()'s, and track i must take its location, title, description
     * and type from index i of the four resource arrays.
     */
    private void assertExpanded(Playlist playlist) {
        Resources res = app.getResources();
        String[] files = res.getStringArray(R.array.Audioplayer_Activity_files);
        String[] titles = res.getStringArray(R.array.Audioplayer_Activity_titles);
        String[] descriptions = res.getStringArray(R.array.Audioplayer_Activity_descriptions);
        String[] types = res.getStringArray(R.array.Audioplayer_Activity_track_types);
        Playlist expected = playlist();
        assertEquals(expected.id, playlist.id);
        assertEquals(expected.name, playlist.name);
        assertEquals(expected.description, playlist.description);
        assertEquals(expected.url, playlist.url);
        assertEquals(expected.author, playlist.author);
        assertEquals(expected.imageUrl, playlist.imageUrl);
        assertEquals(files.length, playlist.tracks.size());
        for (int i = 0; i < files.length; i++) {
            AudioItem track = playlist.tracks.get(i);
            assertEquals(files[i], track.location);
            assertEquals(titles[i], track.title);
            assertEquals(descriptions[i], track.description);
            assertEquals(types[i], track.type);
        }
    }

    /** Saves a playlist file, then sets its stored timestamp. */
    private void writeWithTimestamp(String filename, long timestamp) throws Exception {
        new Playlist.PlaylistFile(playlist()).save(app, filename);
        File file = new File(app.getFilesDir(), filename);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", timestamp);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Intent intent(String action, String filename) {
        Intent intent = new Intent(NAME + "action." + action, null, app,
                Audioplayer_1591495098_c039573276_PlaylistManager.class);
        // The component is explicit so Robolectric can build the service from the intent; a null
        // filename (used for CANCEL) leaves the extra off.
        return filename == null ? intent : intent.putExtra(X + "FILENAME", filename);
    }

    /** EXPAND from the app's real track arrays, saving afterwards. */
    private Intent expand(String filename) {
        return intent("EXPAND", filename)
                .putExtra(X + "FILES_RES_ID", R.array.Audioplayer_Activity_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audioplayer_Activity_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_Activity_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audioplayer_Activity_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent load(String filename, long maxAge) {
        // The maximum age is put as a long in milliseconds.
        return intent("LOAD", filename).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    private List<Intent> run(Intent intent) {
        // Each call runs a new service instance; only the static playlist and the stored status
        // carry over between calls.
        Robolectric.buildIntentService(Audioplayer_1591495098_c039573276_PlaylistManager.class, intent)
                .create().handleIntent();
        return deliver();
    }

    private List<Intent> deliver() {
        shadowOf(Looper.getMainLooper()).idle();
        // Copies, then clears, so each call returns only the broadcasts sent since the previous
        // drain.
        List<Intent> got = new ArrayList<>(received);
        received.clear();
        return got;
    }

    /** Exactly one broadcast of the given action carrying the status, and the same status stored. */
    private void assertOutcome(List<Intent> got, String action, LoadStatus status) {
        assertEquals(1, got.size());
        assertEquals(action, got.get(0).getAction());
        // The status goes out as the enum's name string, while readStatus returns the enum itself.
        assertEquals(status.name(), got.get(0).getStringExtra(X + "STATUS"));
        assertEquals(status, Audioplayer_1591495098_c039573276_PlaylistManager.readStatus(app));
    }
}
