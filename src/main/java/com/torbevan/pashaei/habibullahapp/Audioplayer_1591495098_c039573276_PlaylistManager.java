/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread, one
 * queued intent at a time, and reports each outcome through local broadcasts. Each step records a
 * LoadStatus in a volatile field and also in private shared preferences under the key "STATUS", so
 * the static helpers can check progress from other components without binding to the service. The
 * loaded or expanded playlist is kept in a static field shared through getCurrentPlaylist and
 * setCurrentPlaylist, and AudioService is notified after a fresh load and after an expansion. A
 * cancel intent is acted on in onStartCommand on the main thread, so it can flag the running
 * loader or expander while onHandleIntent is still busy.
 */
package com.torbevan.pashaei.habibullahapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1591495098_c039573276_PlaylistManager extends IntentService {

    /**
     * Actions dispatched by onHandleIntent; CANCEL takes effect in onStartCommand, and when
     * onHandleIntent later receives it, it does nothing.
     */
    private static final String ACTION_LOAD = "com.torbevan.pashaei.habibullahapp.Audioplayer_1591495098_c039573276.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.torbevan.pashaei.habibullahapp.Audioplayer_1591495098_c039573276.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.torbevan.pashaei.habibullahapp.Audioplayer_1591495098_c039573276.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.torbevan.pashaei.habibullahapp.Audioplayer_1591495098_c039573276.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered inside this app process get
     * them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.torbevan.pashaei.habibullahapp.Audioplayer_1591495098_c039573276.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.torbevan.pashaei.habibullahapp.Audioplayer_1591495098_c039573276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.torbevan.pashaei.habibullahapp.Audioplayer_1591495098_c039573276.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.torbevan.pashaei.habibullahapp.Audioplayer_1591495098_c039573276.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.torbevan.pashaei.habibullahapp.Audioplayer_1591495098_c039573276.PlaylistManager.broadcast.ERROR";

    /**
     * Every extra key is this prefix plus a suffix such as FILENAME, MAX_AGE_MILLISECS, STATUS,
     * PLAYLIST_ID or FILES_RES_ID; senders and receivers must build keys from this same prefix.
     */
    private static final String EXTRA_PREFIX = "com.torbevan.pashaei.habibullahapp.PlaylistManager.extra.";
    /**
     * Name of the private preferences file that holds the persisted status string under "STATUS".
     */
    private static final String PREFS_NAME = "com.torbevan.pashaei.habibullahapp.Audioplayer_1591495098_c039573276.PlaylistManager";

    /**
     * Static so it outlives the service instance, which is destroyed once its queue drains;
     * ACTION_EXPAND and ACTION_SAVE read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides read or change these fields.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile loader;
    private LocalBroadcastManager broadcaster;
    /**
     * Only ever set to true, by a cancel intent, so every later request handled by this instance
     * is treated as cancelled.
     */
    private volatile boolean cancelled;


    /**
     * The name passed to the superclass names the worker thread.
     */
    public Audioplayer_1591495098_c039573276_PlaylistManager() {
        super("Audioplayer_1591495098_c039573276_PlaylistManager");
    }

    /**
     * Max age 0 switches off the age check in loadPlaylist; the one-day default in onHandleIntent
     * applies only when the extra is missing altogether.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591495098_c039573276_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only for a fresh, uncancelled, successful load and null otherwise,
     * leaving the reason in status (FRESH, STALE, NOT_FOUND or ERROR_LOADING) for onHandleIntent
     * to broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Taken before the load, so the age is measured from when loading started.
                long now = System.currentTimeMillis();
                Playlist playlist = null;
                loader.load(this, filename);
                // A cancel sets no status here, so it keeps the value set before the call, LOADING
                // when called from onHandleIntent. A failure is recorded as ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // cancelled or error
                    if (loader.hasFailed()) setStatus(LoadStatus.ERROR_LOADING);
                } else {
                    // check age
                    long age = now - loader.timestamp;
                    // A negative age means the timestamp lies in the future, and it is treated as
                    // stale like an over-age file. Example: with maxAge 86400000 and a timestamp
                    // 90000000 ms ago, the result is STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        // The playlist is built only after the age check passes, and AudioService
                        // hears of it before onHandleIntent stores it as currentPlaylist.
                        playlist = loader.getPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                return playlist;

            } catch (FileNotFoundException fnf) {
                // This catch must stay above the IOException one, since FileNotFoundException is
                // its subclass and NOT_FOUND would otherwise never be set.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reads the persisted value rather than the instance field, so any Activity or Service can
     * call it; UNKNOWN when nothing is stored, and valueOf throws if the stored string is not an
     * enum name.
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return "com.torbevan.pashaei.habibullahapp.Audioplayer_1591495098_c039573276.PlaylistManager.";
    }


    /**
     * Sets the current playlist directly.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING with no file access, and
     * broadcastError then reports that status.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set before writing so isSavingOrExpanding reports it and onDestroy leaves
            // the file operation running.
            setStatus(LoadStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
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
        }
    }
    /**
     * Every status change goes through here so the field and the preferences agree; broadcastError
     * reads the field, so setStatus must come before it.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent intent1 = new Intent();
        intent1.setAction(BROADCAST_PLAYLIST_SAVED);
        intent1.addCategory(Intent.CATEGORY_DEFAULT);
        intent1.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        broadcaster.sendBroadcast(intent1);
    }

    /**
     * commit writes synchronously on the worker thread, so the stored status is current before the
     * next step begins.
     */
    private void saveStatus(String prefKey, LoadStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefKey, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is the field's current value, and filename and playlist id are added only
     * when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent1 = new Intent();
        intent1.setAction(BROADCAST_ERROR);
        intent1.addCategory(Intent.CATEGORY_DEFAULT);
        intent1.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (filename != null) {
            intent1.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        }
        if (playlistId != null) {
            intent1.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent1);
    }


    /**
     * Null until a load or expansion succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == LoadStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
    }

    /**
     * The broadcaster is created here, before any intent is handled, because every broadcast path
     * uses it without a null check.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running or pending loader is marked cancelled unless a save is in progress, so a save is
     * left to finish; a running or pending expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (status != LoadStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.CancelState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // For example, an intent from createLoadIntent carries 0 and skips the age check,
                // while one without the extra rejects files older than 86400000 ms.
                long maxAge = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS); // one day by default
                // A null or empty filename is rejected without calling loadPlaylist.
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // The result counts only if none of the three cancel flags is set: the service
                    // flag, the loader state and the expander.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            Intent intent1 = new Intent();
                            intent1.setAction(BROADCAST_PLAYLIST_LOADED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling getCurrentPlaylist
                            // get the new playlist.
                            currentPlaylist = playlist;
                            intent1.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                            intent1.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(intent1);
                        }
                        else {
                            // Loading failed
                            Intent intent1 = new Intent();
                            intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is NOT_FOUND, ERROR_LOADING or STALE.
                            intent1.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                            intent1.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                            broadcaster.sendBroadcast(intent1);
                        }
                    } else {
                        // cancelled
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        // CANCELLED_LOADING was just set, so this error broadcast carries it,
                        // replacing whatever status loadPlaylist left.
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // A local copy, so a setCurrentPlaylist call during the expansion cannot change
                // the playlist being expanded.
                Playlist current = currentPlaylist;
                if (current != null) {
                    Playlist playlist = null;
                    String playlistId = current.id;
                    // All four array resource ids must be supplied; the default 0 names no
                    // resource, and getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                    // An empty filename turns saving off; a null filename with the flag set still
                    // reaches savePlaylist, which answers ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);

                    // Checked before touching resources so a cancel that arrived earlier skips the
                    // whole expansion.
                    if (cancelled){
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // Held in the field so onStartCommand and onDestroy can cancel it
                            // while expand runs.
                            expander = new Playlist.PlaylistExpander(current.id, current.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // copy the settings of the current playlist
                                expander.description = current.description;
                                expander.url = current.url;
                                expander.author = current.author;
                                expander.imageUrl = current.imageUrl;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before success, so an expansion cancelled after
                    // build returned a playlist is still reported as cancelled.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // Expanding succeeded
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService receives the expanded playlist, and currentPlaylist is
                        // replaced just after.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent intent1 = new Intent();
                            intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            intent1.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(intent1);
                        }
                        // Runs after the expanded broadcast; savePlaylist moves the status to
                        // SAVING and then SAVED or ERROR_SAVING, replacing EXPANDED.
                        if (saveAfterExpanding) savePlaylist(playlist, filename);
                    } else {
                        // Expanding failed
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither filename nor playlist id.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // A null currentPlaylist or a missing filename makes savePlaylist record
                // ERROR_SAVING and broadcast an error.
                setStatus(LoadStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
            } else if (ACTION_CANCEL.equals(action)) {
                // ignore, handled by onStartCommand();
            }
        }
    }


    /**
     * Runs on the main thread when the intent arrives, before it is queued, so a cancel can reach
     * a load or expansion already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistFile.CancelState.CANCELLED;
                if (expander != null) expander.cancel();
                // Requests that the service stop, which leads to onDestroy and its own
                // cancellation of the loader and expander.
                stopSelf();
            }
        }
        // Every intent, cancel included, is still passed on so the superclass can queue it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
