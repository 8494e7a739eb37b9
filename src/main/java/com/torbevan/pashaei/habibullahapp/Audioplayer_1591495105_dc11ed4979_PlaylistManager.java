/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a playlist file and checks its
 * age; on success the result becomes the static shared playlist. An expand builds a new playlist
 * from that shared one plus four resource string arrays, replaces the shared one and may then save
 * it; a save writes the shared playlist to a file. Every status change goes through setStatus,
 * which also stores the status name in private shared preferences so the static isLoading,
 * isSaving and isExpanding helpers can read it from other components. A cancel intent is caught on
 * the main thread in onStartCommand, which flags the handler and expander the worker may be using.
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
 * An {@link android.app.IntentService} that loads, expands and saves playlists
 * on a separate handler thread and reports the results through local broadcasts.
 */
public class Audioplayer_1591495105_dc11ed4979_PlaylistManager extends IntentService {

    /**
     * onHandleIntent dispatches on these actions, except CANCEL, whose work is done in
     * onStartCommand before the intent is queued.
     */
    private static final String ACTION_CANCEL = "com.torbevan.pashaei.habibullahapp.Audioplayer_1591495105_dc11ed4979.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.torbevan.pashaei.habibullahapp.Audioplayer_1591495105_dc11ed4979.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.torbevan.pashaei.habibullahapp.Audioplayer_1591495105_dc11ed4979.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD = "com.torbevan.pashaei.habibullahapp.Audioplayer_1591495105_dc11ed4979.PlaylistManager.action.LOAD";

    /**
     * Every result broadcast uses one of these actions and also carries CATEGORY_DEFAULT, so
     * receivers filter on both.
     */
    private static final String BROADCAST_PREFIX = "com.torbevan.pashaei.habibullahapp.Audioplayer_1591495105_dc11ed4979.PlaylistManager.broadcast.";
    private static final String BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Request intents and result broadcasts share these keys; EXTRA_FILENAME appears in both
     * directions.
     */
    private static final String EXTRA_FILENAME = "com.torbevan.pashaei.habibullahapp.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.torbevan.pashaei.habibullahapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.torbevan.pashaei.habibullahapp.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.torbevan.pashaei.habibullahapp.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.torbevan.pashaei.habibullahapp.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.torbevan.pashaei.habibullahapp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torbevan.pashaei.habibullahapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.torbevan.pashaei.habibullahapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torbevan.pashaei.habibullahapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * One day. It applies only when a load intent has no max-age extra.
     */
    private static final long DEFAULT_FILE_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * setStatus stores the status name under this key in the PREF_NAME preferences, and getStatus
     * reads it back.
     */
    private static final String KEY_STATUS = "STATUS";

    private static final String PREFIX = "com.torbevan.pashaei.habibullahapp.Audioplayer_1591495105_dc11ed4979";

    private static final String PREF_NAME = PREFIX + ".PlaylistManager";

    /**
     * These fields are written on the worker thread and read on the main thread by onStartCommand
     * and onDestroy, hence volatile. No shown code resets cancelled, so once set it stays set for
     * this service instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * This mirrors the last value given to setStatus; broadcastError and the not-loaded broadcast
     * send its name as EXTRA_STATUS.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile fileHandler;

    /**
     * This is assigned in onCreate, so every broadcast helper depends on onCreate having run
     * first.
     */
    private LocalBroadcastManager broadcastManager;

    // Shared playlist -- managed by the class in Singleton-like behavior
    private static Playlist sharedPlaylist;


    /**
     * The string names the worker thread that IntentService creates.
     */
    public Audioplayer_1591495105_dc11ed4979_PlaylistManager() {
        super("Audioplayer_1591495105_dc11ed4979_PlaylistManager");
    }

    /**
     * Max age 0 means no age limit in loadPlaylist, so a load built here accepts a file of any
     * age. The one-day default applies only to intents that lack this extra.
     */
    static Intent createLoadIntent(Context context, String file) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1591495105_dc11ed4979_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, file);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The four ids must name string arrays, since the expand step reads each with getStringArray.
     * The save flag is ignored when the filename is an empty string.
     */
    static Intent createExpandIntent(Context context, String file, int filesResId, int titlesResId,
                                     int descriptionsResId, int trackTypesResId, boolean saveAfterExpanding) {
        Intent intent = new Intent(ACTION_EXPAND, null, context,
                Audioplayer_1591495105_dc11ed4979_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, file);
        intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
        intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
        return intent;
    }

    /**
     * Returns null when the file is cancelled, failed, stale, missing or unreadable. All but a
     * cancel record a status here.
     */
    private Playlist loadPlaylist(String file, long maxAgeMillis) {
        Playlist playlist = null;

        // Each load replaces the field with a new handler, so a cancel from onStartCommand reaches
        // the handler currently in use.
        fileHandler = new Playlist.PlaylistFile();
        if (fileHandler != null) {
            try {
                // The time is taken before the read, so a slow load does not make the file look
                // older than it was when the request began.
                long currentTimeMillis = System.currentTimeMillis();

                fileHandler.load(this, file);

                if (fileHandler.isCancelled() || fileHandler.hasFailed()) {
                    if (fileHandler.hasFailed())
                        setStatus(LoadStatus.ERROR_LOADING);
                    return playlist;
                }

                // Example: a timestamp 5000 ms before now with a max age of 86400000 gives an age
                // of 5000, which counts as fresh. A timestamp in the future gives a negative age,
                // which counts as stale unless maxAgeMillis is 0 or less.
                long fileAgeMillis = currentTimeMillis - fileHandler.timestamp;
                if (maxAgeMillis <= 0 || (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis)) {
                    playlist = fileHandler.getPlaylist(this);

                    setStatus(LoadStatus.FRESH);
                    // AudioService is told first; onHandleIntent then stores the shared playlist
                    // and sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);

                } else {
                    setStatus(LoadStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // A missing file is recorded as NOT_FOUND rather than ERROR_LOADING. This catch
                // must stay before the IOException catch, because FileNotFoundException is a
                // subclass of IOException.
                setStatus(LoadStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Because the status comes from preferences and not from the service field, it can be read
     * from any context, even with no service running. It returns UNKNOWN when nothing has been
     * stored yet.
     */
    static LoadStatus getStatus(ContextWrapper contextWrapper) {
        LoadStatus status = LoadStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            // A stored string that is not a LoadStatus name makes valueOf throw
            // IllegalArgumentException.
            return LoadStatus.valueOf(prefs.getString(KEY_STATUS, LoadStatus.UNKNOWN.name()) );
        }
        return status;
    }

    public static String getPrefix() {
        return PREF_NAME + ".";
    }

    /**
     * The expand action uses the shared playlist as its source and the save action writes it, so
     * setting it here changes what both act on.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        sharedPlaylist = loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String file) {
        // A null playlist or a null or empty filename records ERROR_SAVING and broadcasts an error
        // without writing anything.
        if (playlist == null || file == null || "".equals(file) ) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(file, null);
            return;
        }

        setStatus(LoadStatus.SAVING);
        // While status is SAVING, onDestroy leaves this handler alone, so a write in progress is
        // not cancelled.
        fileHandler = new Playlist.PlaylistFile(playlist);
        try {
            if (fileHandler == null) return;
            fileHandler.save(this, file);

            setStatus(LoadStatus.SAVED);

            broadcastPlaylistSaved(file);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(file, null);
        }
    }

    private void storeStatus(String key, LoadStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is in
                // place before any broadcast sent after setStatus returns.
                editor.commit();
            }
        }
    }

    private void setStatus(LoadStatus newStatus) {
        status = newStatus;
        storeStatus(KEY_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String file) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The broadcast reports the current status name, so callers call setStatus before this.
     */
    private void broadcastError(String file, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (file != null) {
            intent.putExtra(EXTRA_FILENAME, file);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);

    }

    static Playlist getLoadedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == LoadStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here, and isSaving also counts it as saving, since an expand may
     * end in a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        LoadStatus status = getStatus(contextWrapper);
        return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        LoadStatus status = getStatus(contextWrapper);
        return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load or other pending file operation is cancelled when the service is destroyed, but a
        // save in progress is left to finish.
        if (status != LoadStatus.SAVING && (fileHandler != null) &&
                (fileHandler.isPending() || fileHandler.isRunning())) {
            fileHandler.state = Playlist.PlaylistFile.CancelState.CANCELLED;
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
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day; an extra of 0, as createLoadIntent sets,
                // disables the age check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_FILE_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after the load returns, because onStartCommand can flag
                // it on the main thread mid-load. A cancelled load reports CANCELLED_LOADING even
                // if a playlist was read.
                if (cancelled ||
                        (fileHandler != null && fileHandler.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The shared playlist is replaced before the broadcast is sent, so a
                        // receiver calling getLoadedPlaylist sees the new one.
                        sharedPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                String playlistId = null;
                // An expand needs a shared playlist, from an earlier successful load or from
                // setLoadedPlaylist; without one it fails with ERROR_EXPANDING.
                Playlist loadedPlaylist = sharedPlaylist;
                String filename;

                if (loadedPlaylist != null) {
                    playlistId = loadedPlaylist.id;

                    // A missing id extra reads as 0.
                    int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;

                    } else if (loadedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the loaded playlist's id, name and metadata, so
                            // the built playlist keeps them and adds tracks from the four arrays.
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesArrayResId);
                                String[] titles = resources.getStringArray(titlesArrayResId);
                                String[] descs = resources.getStringArray(descriptionsArrayResId);
                                String[] trkTypes = resources.getStringArray(typesArrayResId);
                                expander.description = loadedPlaylist.description;
                                expander.url = loadedPlaylist.url;
                                expander.author = loadedPlaylist.author;
                                expander.imageUrl = loadedPlaylist.imageUrl;
                                expandedPlaylist = expander.expand(files, titles, descs, trkTypes).build();
                            }
                        }
                    }

                    // This is checked again after building, because a cancel can arrive from the
                    // main thread while expand runs.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(LoadStatus.EXPANDED);

                         // AudioService receives the expanded playlist before the shared playlist
                         // is swapped and the broadcast goes out.
                         AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The swap happens before the broadcast, so receivers see the expanded
                            // playlist through getLoadedPlaylist.
                            sharedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the expanded broadcast, so the stored status moves
                        // from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and rejects a null shared playlist or a missing
                // filename.
                setStatus(LoadStatus.SAVING);
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as the intent arrives, so a cancel takes effect while the
        // worker is still busy with an earlier intent. The cancel intent is still passed to super
        // and queued, and onHandleIntent then does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileHandler != null) {
                fileHandler.state = Playlist.PlaylistFile.CancelState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
