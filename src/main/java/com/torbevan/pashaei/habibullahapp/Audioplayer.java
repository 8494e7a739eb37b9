/*
 * Activity base of each audio-player module. onCreate builds the views, registers for the
 * PlaylistManager's broadcasts, binds to AudioCacheService and only then starts the LOAD; the
 * replies drive the rest: NOT_LOADED and LOADED lead to an EXPAND, EXPANDED fills the grid. The
 * cache field is filled asynchronously once the binding connects, so every cache action must allow
 * it to be null. infoText and the showing flag survive re-creation through the saved state, and
 * the handler carries the track-info timeout and the no-info runnable.
 */
package com.torbevan.pashaei.habibullahapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * What the audio-player modules share: a status line over a grid of the playlist's tracks. The
 * playlist comes from the module's PlaylistManager (LOAD, then EXPAND from the module's arrays),
 * the cached files from AudioCacheService. A tap plays a track, a long press offers its actions
 * (dialog 1); track info shows in dialog 2, with dialog 3 while it is read.
 */
public abstract class Audioplayer extends Activity {
    /**
     * Milliseconds, so the module's timeout runs 10 seconds after a track-info request.
     */
    static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;
    /**
     * Its presence in the saved state means dialog 2 was showing.
     */
    private static final String STATE_INFO_TEXT = "info_text";

    TextView statusView;
    RecyclerView trackList;
    ColumnGridLayoutManager layoutManager;
    final TrackAdapter adapter = new TrackAdapter();
    /**
     * Null until the service connects and again after it disconnects.
     */
    AudioCache cache;
    /**
     * Set by a long press and read when a dialog 1 choice arrives.
     */
    AudioItem selectedItem;
    String infoText = "";
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only the latest timeout is held, which is the one cancelTrackInfoTimeout removes.
     */
    private Runnable trackInfoTimeout;

    /** Broadcast names start with this, then "broadcast.". */
    abstract String getPlaylistPrefix();

    abstract Intent createLoadIntent(String filename);

    /** An EXPAND of the module's four arrays into the current playlist, saved to filename. */
    abstract Intent createExpandIntent(String filename);

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract MediaSourceLoader.PlayerCallback createPlayerCallback(AudioItem item);

    abstract TrackInfoCallback createTrackInfoCallback(AudioItem item);

    /** Shows the track info of an item whose file is not cached. */
    abstract Runnable createNoTrackInfo(AudioItem item);

    abstract Runnable createTrackInfoTimeout();

    /** The message that the module's player callback kept. */
    abstract String getErrorMessage();

    abstract boolean isShowingTrackInfo();

    abstract void setShowingTrackInfo(boolean showing);

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String broadcast = getPlaylistPrefix() + "broadcast.";
            final String action = intent.getAction();
            // With no saved playlist, an empty one named by the module id and title is set first,
            // so the EXPAND has a playlist to add to.
            if ((broadcast + "PLAYLIST_NOT_LOADED").equals(action)) {
                setCurrentPlaylist(new Playlist(getModuleId(), getTitle().toString()));
                startService(createExpandIntent(getPlaylistFilename()));
            } else if ((broadcast + "PLAYLIST_LOADED").equals(action)) {
                startService(createExpandIntent(getPlaylistFilename()));
            } else if ((broadcast + "PLAYLIST_EXPANDED").equals(action)) {
                // The tracks come from the manager's current playlist, not from the broadcast.
                showTracks(getCurrentPlaylist());
            } else if ((broadcast + "ERROR").equals(action)) {
                statusView.setText(R.string.playlist_error);
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's service is used as the cache, which is then switched to this module's
            // own file, such as AudioplayerActivity.cache.
            if (service instanceof ServiceBinder) {
                cache = (AudioCache) ((ServiceBinder<?>) service).getService();
                cache.switchCache(getModuleId() + ".cache");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With cache null, download, delete and cached track info are skipped.
            cache = null;
        }
    };

    /**
     * The subclass's simple name, so each module gets its own files: AudioplayerActivity gives
     * AudioplayerActivity.playlist and AudioplayerActivity.cache.
     */
    String getModuleId() {
        return getClass().getSimpleName();
    }

    String getPlaylistFilename() {
        return getModuleId() + ".playlist";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statusView = new TextView(this);
        statusView.setText(R.string.loading_playlist);
        statusView.setPadding(16, 16, 16, 0);
        trackList = new RecyclerView(this);
        layoutManager = new ColumnGridLayoutManager(this, 2);
        trackList.setLayoutManager(layoutManager);
        trackList.setAdapter(adapter);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(statusView);
        root.addView(trackList, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        if ((savedInstanceState != null) && savedInstanceState.containsKey(STATE_INFO_TEXT)) {
            infoText = savedInstanceState.getString(STATE_INFO_TEXT);
            // The flag is set again so that a further save still keeps the text while dialog 2
            // shows.
            setShowingTrackInfo(true);
        }

        final String broadcast = getPlaylistPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter();
        filter.addAction(broadcast + "PLAYLIST_LOADED");
        filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
        filter.addAction(broadcast + "PLAYLIST_EXPANDED");
        filter.addAction(broadcast + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the LOAD starts, so the reply finds a receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // Binding is asynchronous, so cache is still null when this returns.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        startService(createLoadIntent(getPlaylistFilename()));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while dialog 2 shows, so after re-creation the key's absence leaves the flag
        // false.
        if (isShowingTrackInfo())
            outState.putString(STATE_INFO_TEXT, infoText);
    }

    @Override
    protected void onDestroy() {
        // Drops a pending timeout or no-info runnable so neither runs on a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    void showTracks(Playlist playlist) {
        // A copy, so later changes to the playlist's list do not reach the adapter until the next
        // showTracks.
        adapter.items = new ArrayList<>(playlist.tracks);
        adapter.notifyDataSetChanged();
        statusView.setText(getString(R.string.track_count, adapter.items.size()));
    }

    /**
     * Resolves the item's source; the module's callback plays it or keeps the error, which the
     * status line then shows.
     */
    void playItem(AudioItem item) {
        // The module's callback runs first, because the status line then shows the message it has
        // just kept.
        final MediaSourceLoader.PlayerCallback callback = createPlayerCallback(item);
        MediaSourceLoader.load(this, item, cache, new MediaSourceLoader.PlayerCallback() {
            @Override
            public void onMediaSourceLoaded(MediaSource mediaSource) {
                callback.onMediaSourceLoaded(mediaSource);
            }

            @Override
            public void onError(String message, int code) {
                callback.onError(message, code);
                statusView.setText(getErrorMessage());
            }
        });
    }

    /** Has AudioService play the source, and says so. */
    void play(AudioItem item, MediaSource source) {
        startService(AudioService.createPlayIntent(this, source));
        statusView.setText(getString(R.string.playing, item.title));
    }

    /**
     * Shows dialog 3 until the module's callback shows the info, or its timeout gives up. A cached
     * file's tags are read off the main thread.
     */
    void showTrackInfo(AudioItem item) {
        // The timeout is posted before the lookup, so a slow tag read is given up after 10
        // seconds.
        showDialog(3);
        trackInfoTimeout = createTrackInfoTimeout();
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
        // When the cache is unbound or the file not cached, the no-info runnable is posted rather
        // than run at once, so it runs after dialog 3 is shown.
        if ((cache != null) && cache.isFileCached(item.location))
            new TrackInfoTask(createTrackInfoCallback(item)).execute(cache.getFilePath(item.location));
        else
            handler.post(createNoTrackInfo(item));
    }

    void cancelTrackInfoTimeout() {
        handler.removeCallbacks(trackInfoTimeout);
    }

    /** One line of dialog 2's text, or none for an empty value. */
    String infoLine(int labelId, String value) {
        // For example a value of Song gives the label of labelId, then ": Song" and a newline;
        // null and empty give an empty string.
        if ((value == null) || (value.length() == 0))
            return "";
        return getString(labelId) + ": " + value + "\n";
    }

    void onTrackAction(int which) {
        // which is the index of the tapped entry of R.array.track_actions: 0 shows info, 1
        // downloads, 2 deletes; the last two need a bound cache.
        if (which == 0)
            showTrackInfo(selectedItem);
        else if ((which == 1) && (cache != null))
            cache.downloadFile(selectedItem.location);
        else if ((which == 2) && (cache != null))
            cache.deleteCachedFile(selectedItem.location);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 1) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_actions)
                    .setItems(R.array.track_actions, (dialog, which) -> onTrackAction(which))
                    .create();
        } else if (id == 2) {
            Dialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // Dismissal clears the flag so a later save does not keep the text.
            dialog.setOnDismissListener(d -> setShowingTrackInfo(false));
            return dialog;
        } else if (id == 3) {
            // Indeterminate, since the read reports no progress.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /** Reads a file's tags in the background and hands them to the callback on the main thread. */
    static final class TrackInfoTask extends AsyncTask<String, Void, TrackInfo> {
        private final TrackInfoCallback callback;

        TrackInfoTask(TrackInfoCallback callback) {
            this.callback = callback;
        }

        @Override
        protected TrackInfo doInBackground(String... paths) {
            // Only the first path is read.
            return TrackInfo.read(paths[0]);
        }

        @Override
        protected void onPostExecute(TrackInfo trackInfo) {
            // Runs on the main thread, so the callback can touch the views.
            callback.onTrackInfo(trackInfo);
        }
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackHolder(LinearLayout view) {
            super(view);
            // The child order matches onCreateViewHolder: title first, description second.
            title = (TextView) view.getChildAt(0);
            description = (TextView) view.getChildAt(1);
        }
    }

    /** The playlist's tracks, title and description each. */
    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        List<AudioItem> items = new ArrayList<>();

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout view = new LinearLayout(parent.getContext());
            view.setOrientation(LinearLayout.VERTICAL);
            view.setPadding(16, 16, 16, 16);
            view.addView(new TextView(parent.getContext()));
            view.addView(new TextView(parent.getContext()));
            return new TrackHolder(view);
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem item = items.get(position);
            holder.title.setText(item.title);
            holder.description.setText(item.description);
            // Listeners are set on every bind, each capturing the item now at this position.
            holder.itemView.setOnClickListener(v -> playItem(item));
            holder.itemView.setOnLongClickListener(v -> {
                // Stored before dialog 1 opens, since its choice acts on this item.
                selectedItem = item;
                showDialog(1);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
