/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome as a local broadcast whose action starts with the shared prefix. Callers build
 * requests with createLoadIntent or createExpandIntent and start the service. A cancel request is
 * handled at once in onStartCommand, which flags the running file operation or expander while the
 * worker is still busy. Each step records a LoadStatus both in a field and in private shared
 * preferences, so the static isLoading, isSaving and isExpanding checks can read it from any
 * context. A loaded or expanded playlist is stored in the static currentPlaylist before its
 * broadcast is sent, and a save request writes whatever currentPlaylist holds.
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

public class Audioplayer_1591495102_4f88f20b9c_PlaylistManager extends IntentService {
    /**
     * Also prefixes every broadcast action, so a receiver can build its filters from
     * getActionPrefix() plus the broadcast suffixes below.
     */
    private static final String ACTION_PREFIX = "com.torbevan.pashaei.habibullahapp.Audioplayer_1591495102_4f88f20b9c.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.torbevan.pashaei.habibullahapp.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.torbevan.pashaei.habibullahapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.torbevan.pashaei.habibullahapp.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.torbevan.pashaei.habibullahapp.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.torbevan.pashaei.habibullahapp.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.torbevan.pashaei.habibullahapp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torbevan.pashaei.habibullahapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.torbevan.pashaei.habibullahapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torbevan.pashaei.habibullahapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREFS_NAME = "com.torbevan.pashaei.habibullahapp.Audioplayer_1591495102_4f88f20b9c.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * The volatile fields are written on the worker thread in onHandleIntent and read on the main
     * thread in onStartCommand and onDestroy, so a cancel reaches the operation currently in
     * progress.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Shared by all instances and by callers through the static accessors; it outlives the
     * service, so a later save or expand request works on whatever was last loaded, expanded or
     * set.
     */
    private static Playlist currentPlaylist;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1591495102_4f88f20b9c_PlaylistManager() {
        super("Audioplayer_1591495102_4f88f20b9c_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than an instance field, so these checks work without a
     * reference to the running service.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == LoadStatus.EXPANDING;
    }
    static boolean isLoading(final ContextWrapper context) {
        final LoadStatus status = getStatus(context);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }
    /**
     * EXPANDING counts as both loading and saving because an expand request may end with a save.
     */
    static boolean isSaving(final ContextWrapper context) {
        final LoadStatus status = getStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    static Intent createLoadIntent(
            final Context context,
            final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1591495102_4f88f20b9c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so a file of any age
        // is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Intent createExpandIntent(
            final Context context,
            final String filename,
            final int filesResId,
            final int titlesResId,
            final int descriptionsResId,
            final int trackTypesResId,
            final boolean saveAfterExpanding) {
        final Intent intent = new Intent(ACTION_EXPAND, null, context,
                Audioplayer_1591495102_4f88f20b9c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
        intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, which lets a cancel take effect while
     * the worker is still handling an earlier request. The cancel intent is still passed to super
     * and later reaches onHandleIntent, where no branch matches and it is ignored.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    // stops a running read or write of the playlist file
                    playlistFile.state = Playlist.PlaylistFile.CancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the file operation is not cancelled, so shutting down does not interrupt a
        // write; loads and the expander are still stopped.
        if (status != LoadStatus.SAVING) {
            if (playlistFile != null
                    && (playlistFile.isPending() || playlistFile
                    .isRunning())) {
                playlistFile.state = Playlist.PlaylistFile.CancelState.CANCELLED;
            }
        }
        if (expander != null
                && (expander.isRunning() || expander
                .isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(LoadStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra defaults to one day. Intents from createLoadIntent always carry 0
            // instead.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // Both null and empty names fail before any file access; for null, the error broadcast
            // carries no filename.
            if (filename == null || "".equals(filename)) {
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after the load returns, so a load cancelled while it ran
                // is reported as CANCELLED_LOADING and its playlist is not broadcast.
                final boolean playlistFileCancelled = playlistFile != null && playlistFile.isCancelled();
                final boolean expanderCancelled = expander != null && expander.isCancelled();
                if (cancelled || playlistFileCancelled || expanderCancelled) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(LoadStatus.EXPANDING);
            // Expansion builds on currentPlaylist, so a load or setCurrentPlaylist must come
            // first; without one, the error broadcast has neither a filename nor a playlist id.
            final Playlist oldPlaylist = currentPlaylist;
            if (oldPlaylist == null) {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String oldPlaylistID = oldPlaylist.id;
            // Missing resource id extras default to 0.
            final int trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, so with the flag set savePlaylist is still called
            // and reports ERROR_SAVING; only an empty name skips the save.
            final boolean saveAfterExpanding = !"".equals(filename) && intent
                    .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            final Playlist expandedPlaylist;
            if (cancelled) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylistID);
                return;
            } else {
                final Resources resources = getResources();
                if (resources == null) {
                    expandedPlaylist = null;
                } else {
                    // The expander takes the old playlist's id and name and, below, its
                    // description, url, author and image url, so the result keeps the identity
                    // reported in error broadcasts as oldPlaylistID.
                    expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                    if (expander == null) {
                        expandedPlaylist = null;
                    } else {
                        final String[] trackFiles = resources
                                .getStringArray(trackFilesResId);
                        final String[] titles = resources
                                .getStringArray(titlesResId);
                        final String[] descriptions = resources
                                .getStringArray(descriptionsResId);
                        final String[] trackTypes = resources
                                .getStringArray(trackTypesResId);
                        expander.description = oldPlaylist.description;
                        expander.url = oldPlaylist.url;
                        expander.author = oldPlaylist.author;
                        expander.imageUrl = oldPlaylist.imageUrl;
                        expandedPlaylist = expander.expand(trackFiles, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Checked after expand returns, so a cancel that arrives during expansion gives
            // CANCELLED_EXPANDING and the expanded playlist is dropped.
            if (expander == null || !expander.isCancelled()) {
                if (expandedPlaylist != null) {
                    setStatus(LoadStatus.EXPANDED);
                    // AudioService receives the expanded playlist. The broadcast below then makes it
                    // current.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    // The save runs only after the expanded broadcast has made the new playlist
                    // current; the status then moves through SAVING to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistID);
                }
            } else {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylistID);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(LoadStatus.SAVING);
            // Saves currentPlaylist as it stands when this intent is handled; a null playlist or a
            // missing filename gives ERROR_SAVING.
            savePlaylist(currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
        }
    }

    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis) {
        // Each load gets a new file object stored in the field, so a cancel from onStartCommand
        // reaches this load and not an earlier one.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            // The time is taken before reading, so a slow read does not add to the measured age.
            final long now = System.currentTimeMillis();
            playlistFile.load(this, filename);
            if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                final long fileAge = now - playlistFile.timestamp;    // age of the file as of now
                // With maxAgeMillis at one day (86,400,000) and a timestamp two days old, fileAge
                // is 172,800,000, so the result is STALE with a null playlist. A timestamp later
                // than now gives a negative age and is also STALE. With maxAgeMillis 0, neither
                // test applies.
                if (maxAgeMillis > 0
                        && (fileAge < 0 || fileAge > maxAgeMillis)) {
                    setStatus(LoadStatus.STALE);
                } else {
                    playlist = playlistFile.getPlaylist(this);
                    setStatus(LoadStatus.FRESH);
                    // AudioService receives the loaded playlist here, before onHandleIntent
                    // decides whether to broadcast it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (playlistFile.hasFailed()) {
                setStatus(LoadStatus.ERROR_LOADING);
            }
        } catch (final FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // map to NOT_FOUND rather than ERROR_LOADING.
            setStatus(LoadStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(LoadStatus.SAVING);
            // Wrapping the playlist in a new file object lets onStartCommand cancel this save,
            // while onDestroy leaves it running because the status is SAVING.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                // SAVED is set only when save returns without throwing.
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastPlaylistLoaded(final Playlist playlist,
                                         final String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is updated before sending, so any receiver that calls
            // getCurrentPlaylist gets the playlist named by the broadcast's id.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastError(final String filename,
                                String playlistID) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every error carries the current status name, which tells receivers which operation
        // failed and whether it was cancelled; the filename and playlist id are added only when
        // known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every status change goes through here, so the field and the stored copy stay equal.
     */
    private void setStatus(final LoadStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS, newStatus);
    }

    private void saveStatus(final String pref, final LoadStatus value) {
        final SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(pref, value.name());
                // commit writes synchronously on the worker thread, so a getStatus call made after
                // this returns sees the new value.
                editor.commit();
            }
        }
    }

    /*
     * package
     */
    static LoadStatus getStatus(final ContextWrapper context) {
        // Without a stored value the status is UNKNOWN. Stored values are LoadStatus names written
        // by saveStatus; valueOf throws for a name that is no longer a constant.
        LoadStatus status = LoadStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            status = LoadStatus.valueOf(prefs.getString(STATUS,
                    LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

}
