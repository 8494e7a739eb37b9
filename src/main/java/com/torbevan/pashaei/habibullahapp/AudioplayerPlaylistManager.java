/*
 * Background worker that loads, expands and saves playlists one request at a time, reporting each
 * outcome through local broadcasts. Callers build intents with the static factory methods, and
 * onHandleIntent dispatches on the action. It keeps the last good playlist in the static
 * currentPlaylist and passes loaded or expanded playlists to AudioService. Every state change goes
 * through setStatus, which stores the LoadStatus both in a field and in shared preferences, so the
 * static getStatus helpers can read it from any context. Cancel requests are caught in
 * onStartCommand on the main thread and reach running work through the volatile cancelled, loader
 * and expander fields.
 */
package com.torbevan.pashaei.habibullahapp;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService {
    /**
     * Shared prefix of every action and broadcast name; getActionPrefix returns it to other
     * classes.
     */
    private static final String ACTION_PREFIX = "com.example.playerapp.Audioplayer_1591495100_7627ec5baf.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.example.playerapp.PlaylistManager.extra.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String SHARED_PREFS = "com.example.playerapp.Audioplayer_1591495100_7627ec5baf.PlaylistManager";
    private static final String SHARED_PREFS_STATUS = "STATUS";

    /**
     * Last playlist that was loaded, expanded or set through setCurrentPlaylist. It is static, so
     * it outlives this service instance, and it is what EXPAND and SAVE work on.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent on the main thread and read on the worker thread. It is never
     * cleared, so any LOAD or EXPAND handled later by the same instance also ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The loader and expander currently in use, kept in fields so that cancellation on the main
     * thread can reach them; each new load, save or expand replaces the previous one.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * IntentService uses the name passed to super for its worker thread.
     */
    public AudioplayerPlaylistManager() {
        super("Audioplayer_1591495100_7627ec5baf_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a load intent built here
     * accepts a file of any age; an intent without the extra falls back to one day in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The resource ids name string arrays that onHandleIntent reads; saveAfterExpanding only takes
     * effect when filename is not the empty string.
     */
    static Intent createExpandIntent(Context context, String filename, int filesResId, int titlesResId,
                                     int descriptionsResId, int trackTypesResId, boolean saveAfterExpanding) {
        Intent intent = new Intent(ACTION_EXPAND, null, context, AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
        intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
        return intent;
    }

    /**
     * Returns the playlist only on a fresh, successful load. Every other outcome returns null,
     * either after setStatus has recorded NOT_FOUND, STALE or ERROR_LOADING, or with the status
     * unchanged on cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();

        if (null == loader) {
            return playlist;
        }

        try {
            // The time is read before loading, so a slow load does not add to the file's age.
            long nowMillisecs = System.currentTimeMillis();
            loader.load(this, filename);

            // On cancel the status is left unchanged, and onHandleIntent then sets
            // CANCELLED_LOADING. A failure is recorded as ERROR_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed())
                    setStatus(LoadStatus.ERROR_LOADING);
                return playlist;
            }

            // With a positive maximum age, files that are too old or dated in the future are stale
            long ageMillisecs = nowMillisecs - loader.timestamp;
            if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
                setStatus(LoadStatus.STALE);
                return playlist;
            }

            playlist = loader.getPlaylist(this);
            setStatus(LoadStatus.FRESH);

            // AudioService is told about the playlist before onHandleIntent sends the LOADED
            // broadcast.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(LoadStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Single path for status changes; the persisted copy is what getStatus and the
     * isExpanding-style helpers read.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        saveStatus(SHARED_PREFS_STATUS, status);
    }

    /**
     * commit writes synchronously, so the value is stored before this returns. A null prefs or
     * editor only skips persisting, and the status field has already been updated.
     */
    private void saveStatus(String key, LoadStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (null == prefs)
            return;

        SharedPreferences.Editor editor = prefs.edit();
        if (null == editor)
            return;

        editor.putString(key, status.name());
        editor.commit();
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Error broadcasts carry the current status name, so receivers can tell which stage failed;
     * the filename and playlist id are added only when they are known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * No playlist, or a null or empty filename, ends as ERROR_SAVING with an error broadcast.
     * Otherwise the status goes to SAVING, then to SAVED with a saved broadcast, or to
     * ERROR_SAVING on an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(LoadStatus.SAVING);
        // Replacing loader points a later CANCEL at this save's file object rather than at an
        // earlier load's.
        loader = new Playlist.PlaylistFile(playlist);
        if (null == loader) {
            return;
        }

        try {
            loader.save(this, filename);

            setStatus(LoadStatus.SAVED);
            broadcastSaved(filename);

        } catch (IOException e) {
            e.printStackTrace();

            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This must be set before any intent is handled, since every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread for each start request, before the intent is queued for the worker
     * thread. That is why a CANCEL can reach work already in progress. The intent is still passed
     * to super and later arrives in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled here so they can stop work that is already running
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistFile.CancelState.CANCELLED;
            if (expander != null) expander.cancel();
            // stopSelf ends the service, and onDestroy then cancels a loader or expander that is
            // still pending or running.
            stopSelf();

        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the single worker thread, one intent at a time, so LOAD, EXPAND and SAVE never
     * overlap within this service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(LoadStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, files older than AlarmManager.INTERVAL_DAY (one day in
            // milliseconds) count as stale.
            final long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);

            // A missing or empty filename fails before any file access.
            if ((filename == null) || "".equals(filename)) {
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation is checked even when loadPlaylist returned a playlist. A late cancel
            // therefore discards the result, overrides the status loadPlaylist set, and leaves
            // currentPlaylist as it was.
            if ((cancelled) || ((loader != null) && (loader.isCancelled())) || (expander != null) && (expander.isCancelled())) {
                setStatus(LoadStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // NOT_LOADED carries the status loadPlaylist left, such as NOT_FOUND or STALE, so
            // receivers can tell a missing file from an outdated one.
            if (playlist == null) {
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
            } else {
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);

                // currentPlaylist is replaced only on success, so a failed load leaves the
                // previous playlist available to EXPAND and SAVE.
                currentPlaylist = playlist;
                i.putExtra(EXTRA_FILENAME, filename);
                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(i);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(LoadStatus.EXPANDING);
            // Expansion always starts from currentPlaylist, so a LOAD must have succeeded, or
            // setCurrentPlaylist must have been called, before an EXPAND.
            final Playlist playlist = getCurrentPlaylist();
            if (playlist == null) {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The id is captured before expansion, so the error broadcasts name the playlist that
            // was being expanded.
            String playlistId = playlist.id;
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Example: a filename of "" gives false whatever the extra says. A null filename
            // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(filename)) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                Resources res = getResources();

                if (res != null) {
                    // The expander is given the current playlist's id and name, and below its
                    // description, url, author and image URL, before the four resource arrays are
                    // expanded into a new playlist.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (null != expander) {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        // The current playlist's description, url, author and image URL are
                        // carried over to the expander.
                        expander.description = playlist.description;
                        expander.url = playlist.url;
                        expander.author = playlist.author;
                        expander.imageUrl = playlist.imageUrl;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Cancellation wins over a result: an expander cancelled midway yields
            // CANCELLED_EXPANDING even if build returned a playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {
                setStatus(LoadStatus.EXPANDED);

                // AudioService is told about the expanded playlist before it becomes current and
                // before the broadcast goes out.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(i);
                }

                // The save runs after the EXPANDED broadcast, so receivers see EXPANDED first and
                // then SAVED or an error, and the status moves on to SAVING and its outcome.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                // Reached when getResources returned null or the expansion produced no playlist.
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(LoadStatus.SAVING);

            // Saves whatever currentPlaylist holds at this moment; a null playlist or filename
            // ends as ERROR_SAVING.
            final Playlist playlist = getCurrentPlaylist();
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Nothing left to do: cancelling is done in onStartCommand
        }
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless the status is SAVING, so shutting
        // down does not cut off a save in progress; an expander in the same states is always
        // cancelled.
        if ((status != LoadStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning())))
        {
            loader.state = Playlist.PlaylistFile.CancelState.CANCELLED;
        }

        if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) expander.cancel();

        super.onDestroy();
    }

    /**
     * Reads the persisted status, so it works from any component with a context and reflects the
     * last setStatus even after this service has stopped. With nothing stored it returns UNKNOWN;
     * names written by saveStatus round-trip through valueOf.
     */
    static LoadStatus getStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);

        if (prefs == null) return status;
        if (prefs.contains(SHARED_PREFS_STATUS)) {
            status = LoadStatus.valueOf(
                    prefs.getString(SHARED_PREFS_STATUS, LoadStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        return (status == LoadStatus.EXPANDING);
    }

    /**
     * A status changes only through the next setStatus, so a status left as LOADING or EXPANDING
     * keeps this returning true.
     */
    static boolean isBusyLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        return (status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        return (status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the playlist that EXPAND and SAVE will use, without loading a file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
