/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and handles cancel requests at once in onStartCommand on the main thread. Callers build requests
 * with createLoadIntent or createExpandIntent, and results go out as local broadcasts. Each step's
 * LoadStatus is also written to private shared preferences, so the static status queries can read
 * it from any ContextWrapper. The static currentPlaylist links the actions: load and expand
 * replace it, while expand and save act on it. The loader, expander and cancelled fields are
 * shared between the two threads.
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

import com.torbevan.pashaei.habibullahapp.Playlist.PlaylistExpander;
import com.torbevan.pashaei.habibullahapp.Playlist.PlaylistFile;
import com.torbevan.pashaei.habibullahapp.Playlist.PlaylistFile.CancelState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_Module_PlaylistManager extends IntentService
{

	/**
	 * Name of the preferences file that setStatus writes and readStatus reads; if the two
	 * differed, the static queries would only ever see UNKNOWN.
	 */
	private static final String PlaylistManager_prefs =
			"com.jane.doe.sampleapp.Audioplayer_1591495096_99a663faae.PlaylistManager";
	private static final String PlaylistManager_prefs_STATUS = "STATUS";

	/**
	 * Matched in onStartCommand and onHandleIntent; these and the broadcast actions begin with the
	 * string getActionPrefix returns.
	 */
	private static final String PlaylistManager_actions_LOAD =
			"com.jane.doe.sampleapp.Audioplayer_1591495096_99a663faae.PlaylistManager.action.LOAD";
	private static final String PlaylistManager_actions_EXPAND =
			"com.jane.doe.sampleapp.Audioplayer_1591495096_99a663faae.PlaylistManager.action.EXPAND";
	private static final String PlaylistManager_actions_SAVE =
			"com.jane.doe.sampleapp.Audioplayer_1591495096_99a663faae.PlaylistManager.action.SAVE";
	private static final String PlaylistManager_actions_CANCEL =
			"com.jane.doe.sampleapp.Audioplayer_1591495096_99a663faae.PlaylistManager.action.CANCEL";

	/**
	 * Sent only through LocalBroadcastManager, so a receiver must register with it in the same
	 * process to hear them.
	 */
	private static final String PlaylistManager_broadcasts_PLAYLIST_SAVED =
			"com.jane.doe.sampleapp.Audioplayer_1591495096_99a663faae.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PlaylistManager_broadcasts_ERROR =
			"com.jane.doe.sampleapp.Audioplayer_1591495096_99a663faae.PlaylistManager.broadcast.ERROR";
	private static final String PlaylistManager_broadcasts_PLAYLIST_LOADED =
			"com.jane.doe.sampleapp.Audioplayer_1591495096_99a663faae.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PlaylistManager_broadcasts_PLAYLIST_NOT_LOADED =
			"com.jane.doe.sampleapp.Audioplayer_1591495096_99a663faae.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PlaylistManager_broadcasts_PLAYLIST_EXPANDED =
			"com.jane.doe.sampleapp.Audioplayer_1591495096_99a663faae.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Keys shared by request intents and result broadcasts; unlike the action strings, they do not
	 * start with getActionPrefix.
	 */
	private static final String PlaylistManager_extras_FILENAME =
			"com.jane.doe.sampleapp.PlaylistManager.extra.FILENAME";
	private static final String PlaylistManager_extras_MAX_AGE_MILLISECS =
			"com.jane.doe.sampleapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PlaylistManager_extras_STATUS =
			"com.jane.doe.sampleapp.PlaylistManager.extra.STATUS";
	private static final String PlaylistManager_extras_PLAYLIST_ID =
			"com.jane.doe.sampleapp.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PlaylistManager_extras_FILES_RES_ID =
			"com.jane.doe.sampleapp.PlaylistManager.extra.FILES_RES_ID";
	private static final String PlaylistManager_extras_TITLES_RES_ID =
			"com.jane.doe.sampleapp.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PlaylistManager_extras_DESCRIPTIONS_RES_ID =
			"com.jane.doe.sampleapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PlaylistManager_extras_TRACK_TYPES_RES_ID =
			"com.jane.doe.sampleapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PlaylistManager_extras_SAVE_AFTER_EXPANDING =
			"com.jane.doe.sampleapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	@Override
	public void onCreate()
	{
		// broadcastManager is set here, before any intent is handled, because every result path in
		// onHandleIntent sends through it.
		super.onCreate ();
		// Get a local broadcast manager
		broadcastManager = LocalBroadcastManager
				.getInstance (this);
	}

	/**
	 * The loader field also holds the PlaylistFile used for saving, so it is not flagged cancelled
	 * while status is SAVING; an expander is cancelled whenever pending or running.
	 */
	@Override
	public void onDestroy()
	{
		// cancel loading the file or expanding this playlist, if running
		if (status != LoadStatus.SAVING &&
				loader != null && (loader.isPending () || loader.isRunning ())) {
			loader.state = CancelState.CANCELLED;
		}
		if (expander != null && (expander.isPending () || expander.isRunning ())) {
			expander.cancel ();
		}
		// kill service
		super.onDestroy ();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// act on intents to cancel
		if (intent != null) {
			// onStartCommand runs on the main thread while onHandleIntent may be busy on the
			// worker, so a cancel takes effect here instead of waiting behind queued work.
			final String action = intent.getAction ();
			if (PlaylistManager_actions_CANCEL
					.equals (action)) {
				// only two states worth doing an action for: loading or expanding
				// but since we don't know which, we will cancel both
				cancelled = true;
				// cancel load action
				if (loader != null) {
					// After loadPlaylist returns, onHandleIntent sees this loader state, or the
					// cancelled flag, and reports CANCELLED_LOADING even if the file was read.
					loader.state = CancelState.CANCELLED;
				}
				// cancel expand action
				if (expander != null) {
					expander.cancel ();
				}
				// kill service
				stopSelf ();
			}
		}
		// Every intent, a cancel included, is passed to super, which queues it for onHandleIntent.
		return super.onStartCommand (intent, flags, startId);
	}

	public Audioplayer_Module_PlaylistManager()
	{
		// The name given to super names the IntentService worker thread.
		super ("Audioplayer_1591495096_99a663faae_PlaylistManager");
	}

	static Intent createLoadIntent(
			final Context context, final String file)
	{
		final Intent i = new Intent (
				PlaylistManager_actions_LOAD,
				null, context, Audioplayer_Module_PlaylistManager.class);
		i.putExtra (PlaylistManager_extras_FILENAME, file);
		// A max age of 0 turns off the staleness test in loadPlaylist, which needs max_age > 0; an
		// intent without this extra gets one day instead.
		i.putExtra (PlaylistManager_extras_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	static Intent createExpandIntent(
			final Context context, final String file,
			final int files, final int titles, final int descriptions, final int track_types,
			final boolean save)
	{
		// The four ids must name string-array resources, which onHandleIntent reads with
		// getStringArray. With save set, the expanded playlist is written to file afterwards,
		// unless file is the empty string.
		final Intent i = new Intent (
				PlaylistManager_actions_EXPAND,
				null, context, Audioplayer_Module_PlaylistManager.class);
		i.putExtra (PlaylistManager_extras_FILENAME, file);
		i.putExtra (PlaylistManager_extras_FILES_RES_ID, files);
		i.putExtra (PlaylistManager_extras_TITLES_RES_ID, titles);
		i.putExtra (PlaylistManager_extras_DESCRIPTIONS_RES_ID, descriptions);
		i.putExtra (PlaylistManager_extras_TRACK_TYPES_RES_ID, track_types);
		i.putExtra (PlaylistManager_extras_SAVE_AFTER_EXPANDING, save);
		return i;
	}

	private Playlist loadPlaylist(
			final String f, final long max_age)
	{
		// A playlist is returned only for a fresh, successful, uncancelled read; otherwise null,
		// with the reason in status. A cancelled read sets no status here, leaving LOADING for
		// onHandleIntent to replace.
		Playlist loaded_playlist = null;
		// A new PlaylistFile replaces the field on each load, so onStartCommand and onDestroy flag
		// the load in progress.
		loader = new PlaylistFile ();
		if (loader != null) {
			// read the playlist file
			try {
				final long start_time = System.currentTimeMillis ();
				loader.load (this, f);
				// On success, status becomes FRESH and AudioService gets the playlist before
				// onHandleIntent broadcasts PLAYLIST_LOADED.
				if (!loader.isCancelled () && !loader.hasFailed ()) {
					// check for stale playlist file
					final long age = start_time - loader.timestamp;
					// Age is measured from the start of the read. Example: with max_age 86,400,000
					// and a timestamp two days before start_time, age is 172,800,000, so the file
					// is STALE. A timestamp after start_time gives a negative age, also STALE.
					if (max_age > 0L && (age < 0 || age > max_age)) {
						// this file is too liberal in its definition of old age. Call it stale.
						setStatus (LoadStatus.STALE);
					} else {
						// still fresh
						loaded_playlist = loader.getPlaylist (this);
						// cache finished load state
						setStatus (LoadStatus.FRESH);
						// hand the loaded Playlist to the player
						AudioService.onPlaylistLoaded (loaded_playlist);
					}
				} else if (loader.hasFailed ()) {
					// a failed read that threw nothing
					setStatus (LoadStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file is reported as NOT_FOUND, apart from other read errors.
				setStatus (LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace ();
				setStatus (LoadStatus.ERROR_LOADING);
			}
		}
		return loaded_playlist;
	}

	// use a local broadcast manager
	private LocalBroadcastManager broadcastManager;

	/**
	 * Assigned by the worker and flagged from the main thread in onStartCommand and onDestroy,
	 * hence volatile.
	 */
	private volatile PlaylistFile loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set by a cancel request on the main thread and read by the load and expand actions on the
	 * worker.
	 */
	private volatile boolean cancelled;

	/**
	 * Sets the current playlist that other actions such as expand and save will act on
	 * @param playlist the playlist to make current
	 */
	static void setCurrentPlaylist(final Playlist playlist)
	{
		// Static, so the value outlives this service instance; expand and save use whatever it
		// holds when their intent is handled.
		currentPlaylist = playlist;
	}

	private static Playlist currentPlaylist;

	/**
	 * A null playlist, a null file name or an empty one skips saving and falls through to
	 * ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(
			final Playlist playlist,
			final String fn)
	{
		// check for valid parameters
		if (playlist != null && fn != null && !"".equals (fn)) {
			// set the state to saving & save changes
			setStatus (LoadStatus.SAVING);
			// save the playlist file
			loader = new PlaylistFile (playlist);
			if (loader == null) {
				return;
			}
			try {
				// Only a save that throws nothing reaches SAVED and the saved broadcast. An
				// IOException is printed and falls through to ERROR_SAVING. Saving goes through
				// the loader field, which is why onDestroy checks for SAVING.
				loader.save (this, fn);
				// cache finished save state
				setStatus (LoadStatus.SAVED);
				// broadcast success message
				broadcastPlaylistSaved (fn);
				return;
			} catch (IOException e) {
				e.printStackTrace ();
			}
		}
		setStatus (LoadStatus.ERROR_SAVING);
		broadcastError (fn, null);
	}

	/**
	 * broadcastError and the not-loaded broadcast copy this status's name, so setStatus must run
	 * before them.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;

	private void setStatus(final LoadStatus state)
	{
		// The field feeds this instance's broadcasts. The stored copy feeds the static queries,
		// which have no service instance.
		status = state;
		saveStatus (PlaylistManager_prefs_STATUS, state);
	}

	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent broadcastIntent = new Intent ();
		broadcastIntent.setAction (PlaylistManager_broadcasts_PLAYLIST_SAVED);
		broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra (PlaylistManager_extras_FILENAME, filename);
		broadcastManager.sendBroadcast (broadcastIntent);
	}

	private void saveStatus(
			final String key, final LoadStatus value)
	{
		final SharedPreferences prefs = getSharedPreferences (PlaylistManager_prefs,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit ();
			if (editor != null) {
				editor.putString (key, value.name ());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows the setStatus call.
				editor.commit ();
			}
		}
	}

	private void broadcastError(
			final String filename, final String playlist_id)
	{
		final Intent broadcastIntent = new Intent ();
		broadcastIntent.setAction (PlaylistManager_broadcasts_ERROR);
		broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
		// Receivers learn the cause from this status. Filename and playlist id are added only when
		// not null, so expand errors carry an id but no file name.
		broadcastIntent.putExtra (PlaylistManager_extras_STATUS, status.name ());
		if (filename != null) {
			broadcastIntent.putExtra (PlaylistManager_extras_FILENAME, filename);
		}
		if (playlist_id != null) {
			broadcastIntent.putExtra (PlaylistManager_extras_PLAYLIST_ID, playlist_id);
		}
		broadcastManager.sendBroadcast (broadcastIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	/**
	 * Static utility methods
	 */
	static public String getActionPrefix()
	{
		// The prefix shared by the action and broadcast strings above, so a receiver can match any
		// of them by it.
		return "com.jane.doe.sampleapp.Audioplayer_1591495096_99a663faae.PlaylistManager.";
	}

	/**
	 * Runs on the worker thread, one intent at a time in arrival order, so a queued expand or save
	 * sees currentPlaylist as earlier intents left it.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		// background loading/parsing/expanding/saving occurs here
		if (intent != null) {
			final String action = intent.getAction ();
			if (PlaylistManager_actions_LOAD
					.equals (action)) {
				// set the state to loading & load new Playlist
				setStatus (LoadStatus.LOADING);
				// load the playlist file
				final String fn = intent.getStringExtra (PlaylistManager_extras_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sends 0.
				final long max_age = intent.getLongExtra (
						PlaylistManager_extras_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// no file name given
				if (fn == null || "".equals (fn)) {
					setStatus (LoadStatus.ERROR_LOADING);
					broadcastError (fn, null);
					return;
				}
				final Playlist p = loadPlaylist (fn, max_age);
				// cancellation check
				final boolean loader_is_cancelled = loader != null && loader.isCancelled ();
				final boolean expander_is_cancelled = expander != null && expander.isCancelled ();
				// A cancel overrides the load's outcome: even a playlist that was read is dropped
				// as CANCELLED_LOADING, and currentPlaylist keeps its old value.
				if (cancelled || loader_is_cancelled || expander_is_cancelled) {
					setStatus (LoadStatus.CANCELLED_LOADING);
					broadcastError (fn, null);
					return;
				}
				// was it a success?
				if (p != null) {
					// success
					final Intent broadcastIntent = new Intent ();
					broadcastIntent.setAction (PlaylistManager_broadcasts_PLAYLIST_LOADED);
					broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced before the broadcast, so a receiver calling
					// getCurrentPlaylist sees the new playlist.
					currentPlaylist = p;
					broadcastIntent.putExtra (PlaylistManager_extras_FILENAME, fn);
					broadcastIntent.putExtra (
							PlaylistManager_extras_PLAYLIST_ID, p.id);
					broadcastManager.sendBroadcast (broadcastIntent);
				} else {
					// error
					final Intent broadcastIntent = new Intent ();
					broadcastIntent.setAction (PlaylistManager_broadcasts_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
					// Carries the reason loadPlaylist set, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra (PlaylistManager_extras_STATUS, status.name ());
					broadcastIntent.putExtra (PlaylistManager_extras_FILENAME, fn);
					broadcastManager.sendBroadcast (broadcastIntent);
				}
				return;
			}
			// set the state to expand as this playlist becomes the current one
			if (PlaylistManager_actions_EXPAND
					.equals (action)) {
				// set the state to expanding & expand new Playlist
				setStatus (LoadStatus.EXPANDING);
				// expand the current playlist
				final Playlist before = currentPlaylist;
				// With no current playlist, expansion fails at once with ERROR_EXPANDING, and the
				// broadcast has neither file name nor id.
				if (before == null) {
					setStatus (LoadStatus.ERROR_EXPANDING);
					broadcastError (null, null);
					return;
				}
				final String playlist_id = before.id;
				// Missing resource-id extras default to 0.
				final int files_res_id = intent.getIntExtra (
						PlaylistManager_extras_FILES_RES_ID, 0);
				final int titles_res_id = intent.getIntExtra (
						PlaylistManager_extras_TITLES_RES_ID, 0);
				final int descriptions_res_id = intent.getIntExtra (
						PlaylistManager_extras_DESCRIPTIONS_RES_ID, 0);
				final int track_types_res_id = intent.getIntExtra (
						PlaylistManager_extras_TRACK_TYPES_RES_ID, 0);
				final String fn = intent.getStringExtra (PlaylistManager_extras_FILENAME);
				// Saving needs the extra set and a name other than the empty string; a null name
				// passes this test, and savePlaylist then reports ERROR_SAVING.
				final boolean save =
						!"".equals (fn) && intent.getBooleanExtra (
								PlaylistManager_extras_SAVE_AFTER_EXPANDING, false);
				Playlist after = null;
				// cancellation check
				if (cancelled) {
					// A cancel that arrived before this point stops the expansion before any
					// expander is created.
					setStatus (LoadStatus.CANCELLED_EXPANDING);
					broadcastError (null, before.id);
					return;
				} else if (before != null) {
					// A new expander is stored in the field each time, so onStartCommand and
					// onDestroy can cancel it mid-expand.
					final Resources resources = getResources ();
					if (resources != null) {
						// create the expander used to do the work
						expander = new PlaylistExpander (
								before.id, before.name);
						if (expander != null) {
							// expand the playlist from the resource arrays
							final String[] files = resources.getStringArray (files_res_id);
							final String[] titles = resources.getStringArray (titles_res_id);
							final String[] descriptions = resources.getStringArray (descriptions_res_id);
							final String[] track_types = resources.getStringArray (track_types_res_id);
							// The expanded playlist keeps the original's description, url, author
							// and image URL.
							expander.description = before.description;
							expander.url = before.url;
							expander.author = before.author;
							expander.imageUrl = before.imageUrl;
							after = expander.expand (
									files, titles,
									descriptions, track_types).build ();
						}
					}
				}
				// cancellation check
				final boolean expander_is_cancelled = expander != null && expander.isCancelled ();
				// A cancel during expansion discards any result, leaves currentPlaylist unchanged
				// and reports the old playlist's id.
				if (expander_is_cancelled) {
					setStatus (LoadStatus.CANCELLED_EXPANDING);
					broadcastError (null, playlist_id);
					return;
				}
				// was it a success?
				if (after != null) {
					// cache finished expand state
					setStatus (LoadStatus.EXPANDED);
					// AudioService receives the expanded playlist, before currentPlaylist is
					// replaced.
					AudioService.onPlaylistExpanded (after);
					// success
					final Intent broadcastIntent = new Intent ();
					broadcastIntent.setAction (PlaylistManager_broadcasts_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced before the broadcast and before the optional
					// save, so savePlaylist writes the expanded playlist.
					currentPlaylist = after;
					broadcastIntent.putExtra (
							PlaylistManager_extras_PLAYLIST_ID, after.id);
					broadcastManager.sendBroadcast (broadcastIntent);
					// The save runs after PLAYLIST_EXPANDED is sent, so status moves on to SAVED
					// or ERROR_SAVING, and receivers get a second broadcast for the save.
					if (save) {
						savePlaylist (after, fn);
					}
				} else {
					// error
					setStatus (LoadStatus.ERROR_EXPANDING);
					broadcastError (null, playlist_id);
				}
				return;
			}
			// set the state to save the currently-loaded playlist
			if (PlaylistManager_actions_SAVE
					.equals (action)) {
				// set the state to saving & save the file
				setStatus (LoadStatus.SAVING);
				// save the playlist file
				final String fn = intent.getStringExtra (PlaylistManager_extras_FILENAME);
				// Saves whatever currentPlaylist holds now; with none set, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist (currentPlaylist, fn);
				return;
			}
			// cancelling is handled in onStartCommand
			if (PlaylistManager_actions_CANCEL
					.equals (action)) {
				// Nothing left to do: onStartCommand acted on the cancel when it arrived.
				return;
			}
		}
	}

	static boolean isExpanding(final ContextWrapper cw)
	{
		// The static queries read the stored status, so they work without a running service and
		// report the last value written, even after the service is destroyed.
		return readStatus (cw) == LoadStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper cw)
	{
		final LoadStatus status = readStatus (cw);
		return status == LoadStatus.LOADING
				|| status == LoadStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper cw)
	{
		final LoadStatus status = readStatus (cw);
		// Grouping SAVING with EXPANDING also covers expand-then-save, whose status moves from
		// EXPANDING through EXPANDED to SAVING.
		return status == LoadStatus.SAVING
				|| status == LoadStatus.EXPANDING;
	}

	static LoadStatus readStatus(final ContextWrapper cw)
	{
		LoadStatus status = LoadStatus.UNKNOWN;
		final SharedPreferences prefs = cw.getSharedPreferences (PlaylistManager_prefs,
				Context.MODE_PRIVATE);
		// Without the key, as before any request has been handled, UNKNOWN is returned. A stored
		// value is turned back with valueOf, so it must be a LoadStatus name as saveStatus writes
		// it.
		if (prefs != null && prefs.contains (PlaylistManager_prefs_STATUS)) {
			final String saved_status = prefs.getString (PlaylistManager_prefs_STATUS,
					LoadStatus.UNKNOWN.name ());
			status = LoadStatus.valueOf (saved_status);
		}
		return status;
	}
}
