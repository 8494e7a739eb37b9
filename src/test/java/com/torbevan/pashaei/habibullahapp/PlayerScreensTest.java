/*
 * Drives the four player screens under Robolectric and checks what they show and what they play:
 * the track grid and its landscape column count, playback moving on to the next track, tapping a
 * remote or cached track, error messages, the track info dialog across recreation, and the actions
 * dialog's download and delete. Each test opens screens through open, which builds the activity,
 * keeps its controller for tearDown and then pumps started services with runServices. That helper
 * runs PlaylistManager intent services inline, starts or reuses a single AudioService controller
 * held in audio, and keeps every other started-service intent in notRun. setUp nulls the managers'
 * static playlists and binds a real AudioCacheService so state does not leak from one test into
 * the next.
 */
package com.torbevan.pashaei.habibullahapp;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The four player screens as Robolectric hosts them: the playlist managers and AudioService are
 * run from the intents the screens start, AudioCacheService is bound for real.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest {
    /**
     * Extra keys the tests look up on the captured FileDownloader intent; the lookups only find
     * values when these strings equal the keys that intent was built with.
     */
    private static final String FROM_URI = "com.example.app.extra.FROM_URI";
    private static final String TO_PATH = "com.example.app.extra.TO_PATH";

    private Application app;
    /**
     * Every controller that open builds, including both screens of a test that opens twice, so
     * tearDown can take each one down.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /** Started services that the tests look at but do not run (cache loader, downloader, ...). */
    private final List<Intent> notRun = new ArrayList<>();
    /**
     * Null until some screen starts AudioService, which the unresolvable-track test relies on.
     * Later starts go to this same controller through withIntent, so checks after a second tap see
     * the same player instance.
     */
    private ServiceController<AudioService> audio;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Set before any screen is built, so anything that reads the storage state while opening
        // sees it as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The managers hold their playlists statically across tests, so each one is nulled and no
        // screen starts from an earlier test's playlist.
        Audioplayer_1591495102_4f88f20b9c_PlaylistManager.setCurrentPlaylist(null);
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1591495105_dc11ed4979_PlaylistManager.setLoadedPlaylist(null);
        Audioplayer_Module_PlaylistManager.setCurrentPlaylist(null);
        // Passes null as the cache map for each of the four modules' "<module>.cache" names before
        // any screen opens.
        for (String module : new String[] {"AudioplayerActivity", "Audioplayer_1591495100_7627ec5baf",
                "Audioplayer_1591495105_dc11ed4979", "Audioplayer_Activity"})
            AudioCacheService.registerCacheMap(module + ".cache", null);
        // A real AudioCacheService is created, and its binder is handed to any bindService for
        // that component, so the screens' cache binding reaches a working service.
        AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        // Pause, stop, destroy in lifecycle order for every screen opened during the test.
        for (ActivityController<?> screen : screens)
            screen.pause().stop().destroy();
    }

    @Test
    public void listsModuleTracksAndWidensGridInLandscape() {
        // In portrait the status reads "<n> tracks", row i shows title i of the module's title
        // array, and the grid has 2 columns.
        Audioplayer portrait = open(Audioplayer_1591495100_7627ec5baf.class).get();
        String[] titles = app.getResources().getStringArray(R.array.Audioplayer_1591495100_7627ec5baf_titles);
        assertEquals(titles.length + " tracks", portrait.statusView.getText().toString());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], holder(portrait, i).title.getText().toString());
        int portraitColumns = portrait.layoutManager.getSpanCount();
        assertEquals(2, portraitColumns);

        // The "+land" qualifier only affects activities built after it; the portrait screen that
        // is already open keeps its configuration.
        RuntimeEnvironment.setQualifiers("+land");
        Audioplayer landscape = open(Audioplayer_1591495100_7627ec5baf.class).get();
        assertEquals(titles.length, landscape.adapter.getItemCount());
        int landscapeColumns = landscape.layoutManager.getSpanCount();
        assertTrue(landscapeColumns > portraitColumns);

        // Attached again, the grid widens from the base count, not from the widened one.
        ViewGroup parent = (ViewGroup) landscape.trackList.getParent();
        parent.removeView(landscape.trackList);
        parent.addView(landscape.trackList);
        assertEquals(landscapeColumns, landscape.layoutManager.getSpanCount());
    }

    @Test
    public void eachScreenPlaysOnThroughItsExpandedPlaylist() {
        // The same tap-then-complete scenario runs for all four screen classes; audio carries over
        // between iterations, so each new start reuses the one controller.
        for (Class<? extends Audioplayer> module : Arrays.asList(AudioplayerActivity.class,
                Audioplayer_1591495100_7627ec5baf.class, Audioplayer_1591495105_dc11ed4979.class, Audioplayer_Activity.class)) {
            Audioplayer screen = open(module).get();
            List<AudioItem> tracks = screen.adapter.items;
            // ShadowMediaPlayer only prepares sources it has info for; giving every track a 1000
            // ms duration lets both the first track and the next one be set and started.
            for (AudioItem track : tracks)
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.location), new ShadowMediaPlayer.MediaInfo(1000, 0));
            row(screen, 0).performClick();
            runServices();
            // Ending the first track must leave the player on track 1's source, which shows the
            // service advanced through the playlist the screen expanded. The class name in the
            // message identifies the failing screen.
            shadowOf(audio.get().player).invokeCompletionListener();
            assertEquals(module.getSimpleName(), DataSource.toDataSource(tracks.get(1).location),
                    shadowOf(audio.get().player).getDataSource());
        }
    }

    @Test
    public void tapPlaysTrackUrlOrItsCachedFile() throws IOException {
        Audioplayer screen = open(AudioplayerActivity.class).get();
        AudioItem remote = screen.adapter.items.get(0);
        AudioItem cached = screen.adapter.items.get(1);
        // Only track 1 is cached, so row 0 still resolves to its URL and row 1 resolves to the
        // local file.
        File file = cache(screen, 1);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(remote.location), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The info is registered under the file path rather than the URL, because a cached track
        // is expected to play from the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));

        row(screen, 0).performClick();
        runServices();
        assertEquals("Playing " + remote.title, screen.statusView.getText().toString());
        assertEquals(DataSource.toDataSource(remote.location), shadowOf(audio.get().player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(audio.get().player).getState());

        // The second tap sends a new intent to the already-running AudioService controller through
        // withIntent.
        row(screen, 1).performClick();
        runServices();
        assertEquals("Playing " + cached.title, screen.statusView.getText().toString());
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(audio.get().player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(audio.get().player).getState());
    }

    @Test
    public void unresolvableTrackShowsItsMessage() throws IOException {
        Audioplayer screen = open(Audioplayer_1591495105_dc11ed4979.class).get();
        // An item whose location is not cached and cannot be resolved produces the "Nothing
        // playable at <location>" status.
        screen.playItem(new AudioItem("Lost", "", "nowhere", "audio/mpeg"));
        assertEquals("Nothing playable at nowhere", screen.statusView.getText().toString());

        File file = cache(screen, 2);
        // The cache still records the item as complete but its file no longer exists, which makes
        // the tap report the missing path instead of playing.
        assertTrue(file.delete());
        row(screen, 2).performClick();
        assertEquals("Cached file is gone: " + file.getPath(), screen.statusView.getText().toString());
        runServices();
        // Neither failure started AudioService, so audio is never assigned.
        assertNull(audio);
    }

    @Test
    public void trackInfoShowsTagsOrItemAndSurvivesRecreate() throws IOException {
        ActivityController<Audioplayer_Activity> controller = open(Audioplayer_Activity.class);
        Audioplayer screen = controller.get();
        String[] urls = app.getResources().getStringArray(R.array.Audioplayer_Activity_files);
        // Before any caching, the info text has only a Title line and a Location line holding the
        // resource URL.
        String notCached = "Title: Lesson 3: Directions\nLocation: " + urls[2];
        assertEquals(notCached, info(screen, 2));

        controller.recreate();
        screen = controller.get();
        // The showing-info flag survives recreation through saved state even though the dialog
        // does not.
        assertTrue(screen.isShowingTrackInfo());
        // On a device Activity.restoreManagedDialogs now rebuilds dialog 2; Robolectric's
        // ShadowActivity keeps managed dialogs out of the saved state, so the test asks for it.
        screen.showDialog(2);
        AlertDialog restored = (AlertDialog) shadowOf(screen).getDialogById(2);
        assertEquals(notCached, shadowOf(restored).getMessage().toString());
        restored.dismiss();
        // Dismiss listeners run on the main looper, so it is idled before the cleared flag is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isShowingTrackInfo());
        // A second recreate after the dismissal must not bring the flag back.
        controller.recreate();
        runServices();
        screen = controller.get();
        assertFalse(screen.isShowingTrackInfo());

        // AsyncTasks run inline from here, so the metadata read finishes inside info().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File tagged = cache(screen, 0);
        // Tags registered for the cached file's path add Artist and Album lines between Title and
        // Location.
        ShadowMediaMetadataRetriever.addMetadata(tagged.getPath(), METADATA_KEY_ARTIST, "Ann Reed");
        ShadowMediaMetadataRetriever.addMetadata(tagged.getPath(), METADATA_KEY_ALBUM, "First Steps");
        assertEquals("Title: Lesson 1: Greetings\nArtist: Ann Reed\nAlbum: First Steps\nLocation: " + urls[0],
                info(screen, 0));
        cache(screen, 1);
        // Track 1 is cached but has no tags, so its info falls back to the same Title and Location
        // form as an uncached track.
        assertEquals("Title: Lesson 2: Numbers\nLocation: " + urls[1], info(screen, 1));
        // The reads already finished, so even 11 s later no "Unable to get track info" toast
        // appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertNull(ShadowToast.getTextOfLatestToast());

        // An executor that drops every task means the info load never finishes, which exercises
        // the timeout path.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        screen.selectedItem = screen.adapter.items.get(0);
        screen.onTrackAction(0);
        // Worked timing: the progress dialog 3 is still showing at 9 s and is gone at 10 s with
        // the failure toast, so the timeout falls after 9 s and no later than 10 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(shadowOf(screen).getDialogById(3).isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void actionsDialogDownloadsAndDeletesTrack() throws IOException {
        Audioplayer screen = open(Audioplayer_1591495105_dc11ed4979.class).get();
        String url = screen.adapter.items.get(0).location;
        // A long click returns true when handled and shows actions dialog 1.
        assertTrue(row(screen, 0).performLongClick());
        AlertDialog actions = (AlertDialog) shadowOf(screen).getDialogById(1);
        assertTrue(actions.isShowing());
        // Item 1 starts FileDownloader, which runServices does not run; its intent ends up last in
        // notRun.
        shadowOf(actions).clickOnItem(1);
        runServices();
        Intent download = notRun.get(notRun.size() - 1);
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals(url, download.getStringExtra(FROM_URI));
        File file = new File(download.getStringExtra(TO_PATH));
        // Stands in for the downloader finishing: three bytes land at the target path and the
        // cache marks the URL complete.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        screen.cache.setItemComplete(url, true);

        // Tasks run inline so the delete completes before the file and cache checks.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        assertTrue(row(screen, 0).performLongClick());
        // The earlier reference still works because showDialog reuses the managed dialog already
        // created for id 1.
        shadowOf(actions).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(screen.cache.isFileCached(url));
    }

    private <T extends Audioplayer> ActivityController<T> open(Class<T> screen) {
        // setup drives the activity to resumed and visible; services run right after so the
        // adapter holds its tracks before the test reads them.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        screens.add(controller);
        runServices();
        return controller;
    }

    /** Runs the playlist managers and AudioService that the screen started, as the host would. */
    private void runServices() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.endsWith("PlaylistManager")) {
                try {
                    Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), intent)
                            .create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            } else if (name.equals(AudioService.class.getName())) {
                audio = (audio == null ? Robolectric.buildService(AudioService.class, intent).create()
                        : audio.withIntent(intent)).startCommand(0, 1);
            } else {
                notRun.add(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Caches a track through the cache's API: download queues it, its file lands, it completes. */
    private static File cache(Audioplayer screen, int position) throws IOException {
        String url = screen.adapter.items.get(position).location;
        assertTrue(screen.cache.downloadFile(url));
        File file = new File(screen.cache.getFilePath(url));
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        screen.cache.setItemComplete(url, true);
        return file;
    }

    /** Chooses Track info for a track; returns dialog 2's text once dialog 3 is gone. */
    private static String info(Audioplayer screen, int position) {
        screen.selectedItem = screen.adapter.items.get(position);
        screen.onTrackAction(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getDialogById(3));
        AlertDialog dialog = (AlertDialog) shadowOf(screen).getDialogById(2);
        assertTrue(dialog.isShowing() && screen.isShowingTrackInfo());
        return shadowOf(dialog).getMessage().toString();
    }

    private static Audioplayer.TrackHolder holder(Audioplayer screen, int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // row and holder only work for rows visible in the grid.
        return (Audioplayer.TrackHolder) screen.trackList.findViewHolderForAdapterPosition(position);
    }

    private static View row(Audioplayer screen, int position) {
        return holder(screen, position).itemView;
    }
}
