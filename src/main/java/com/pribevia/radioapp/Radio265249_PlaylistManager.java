/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND builds a larger playlist from four string-array resources, and SAVE writes a
 * playlist to a file. Each outcome is reported to in-app receivers through LocalBroadcastManager.
 * The resulting playlist is held in the static currentPlaylist, which later EXPAND and SAVE
 * requests read. Each setStatus call also writes the status synchronously to private
 * SharedPreferences, so the static isLoading, isExpanding and isSaving checks can see progress
 * from other components without a reference to the service. CANCEL is acted on from the main
 * thread in onStartCommand, which is why the task fields and the cancel flag are volatile.
 */
package com.pribevia.radioapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio265249_PlaylistManager extends IntentService {
    public static final String ACTION_PREFIX = "com.pribevia.radioapp.Radio265249.PlaylistManager.";

    /**
     * SharedPreferences file that holds the persisted status under the key STATUS; readStatus
     * opens the same file.
     */
    private static final String PREFERENCES_NAME = "com.pribevia.radioapp.Radio265249.PlaylistManager";

    public static final String LOAD_INTENT_ACTION = ACTION_PREFIX + "action.LOAD";
    public static final String EXTRA_FILENAME = "com.pribevia.radioapp.PlaylistManager.extra.FILENAME";
    /**
     * Age limit for LOAD. Zero or a negative value turns the staleness check in loadPlaylist off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.pribevia.radioapp.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    public static final String EXPAND_INTENT_ACTION = ACTION_PREFIX + "action.EXPAND";
    public static final String EXTRA_FILES_RES_ID = "com.pribevia.radioapp.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.pribevia.radioapp.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pribevia.radioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pribevia.radioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pribevia.radioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String CANCEL_INTENT_ACTION = ACTION_PREFIX + "action.CANCEL";

    public static final String SAVE_INTENT_ACTION = ACTION_PREFIX + "action.SAVE";

    public static final String LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String NOT_LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String EXTRA_PLAYLIST_ID = "com.pribevia.radioapp.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXPANDED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String SAVED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String ERROR_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.ERROR";

    private static final String STATUS = "STATUS";
    /**
     * Carries status.name() on NOT_LOADED and ERROR broadcasts, so receivers can tell STALE,
     * NOT_FOUND and the cancel states apart.
     */
    public static final String EXTRA_STATUS = "com.pribevia.radioapp.PlaylistManager.extra.STATUS";

    /**
     * Last status set on this instance. setStatus mirrors it to preferences, and broadcastError
     * and onDestroy read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the load task, and is reassigned to the save task by savePlaylist. The worker thread
     * writes these fields, while onStartCommand and onDestroy read them on the main thread.
     */
    private volatile Playlist.FileTask loader;
    private volatile Playlist.Expander expander;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Set by CANCEL on the main thread and never cleared in this class. Every later LOAD or EXPAND
     * handled by the same instance therefore reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it is shared by every instance and outlives a destroyed service within the
     * process. LOAD and EXPAND set it; EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Radio265249_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super(Radio265249_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained once here; every broadcast helper relies on it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone so a file being written is not cut off. A load still
        // PENDING or RUNNING is marked CANCELLED by writing its state directly.
        if (status != PlaylistStatus.SAVING && loader != null &&
            (loader.state == Playlist.FileTask.State.PENDING || loader.state == Playlist.FileTask.State.RUNNING)) {
            loader.state = Playlist.FileTask.State.CANCELLED;
        }
        if (expander != null &&
            (expander.state == Playlist.Expander.State.PENDING || expander.state == Playlist.Expander.State.RUNNING)) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, while onHandleIntent
        // takes queued intents one at a time on the worker. CANCEL must therefore act here to
        // reach a task that is already running.
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL_INTENT_ACTION.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.FileTask.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The CANCEL intent is still handed to super afterwards; onHandleIntent ignores it
                // if it is reached.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_INTENT_ACTION.equals(action)) {
                // LOADING is persisted before any check, so isLoading returns true while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent. createLoadIntent passes 0, which
                // turns the age check off.
                long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, max_age_millisecs);
                    // Cancellation outranks the result: a playlist that did load is discarded and
                    // reported as an error. The expander check also picks up a CANCEL sent during
                    // an earlier EXPAND on this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast_intent = new Intent();
                            broadcast_intent.setAction(LOADED_BROADCAST_ACTION);
                            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcast_intent.putExtra(EXTRA_FILENAME, filename);
                            broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast_intent);
                        }
                    }
                    else {
                        // A null playlist here means loadPlaylist set STALE, NOT_FOUND or
                        // ERROR_LOADING, or left LOADING when the loader ended in its ERROR state.
                        // That status travels in EXTRA_STATUS.
                        Intent broadcast_intent = new Intent();
                        broadcast_intent.setAction(NOT_LOADED_BROADCAST_ACTION);
                        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast_intent.putExtra(EXTRA_STATUS, status.name());
                        broadcast_intent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast_intent);
                    }
                }
                else {
                    // A null or empty filename is reported as ERROR_LOADING without touching the
                    // file system.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (EXPAND_INTENT_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on a snapshot of the shared playlist. A null one falls to
                // ERROR_EXPANDING, with neither id nor filename in the broadcast.
                final Playlist playlist = currentPlaylist;
                Playlist new_playlist = null;
                if (playlist != null) {
                    final String playlist_id = playlist.id;
                    // Each of the four array ids defaults to 0 when its extra is absent. The
                    // arrays go to addTracks in this same order: files, titles, descriptions,
                    // track types.
                    final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test here, so save_to_disk can be
                    // true. savePlaylist then rejects the null and reports ERROR_SAVING.
                    final boolean save_to_disk = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander copies the source playlist's id, name and metadata, so
                            // the built playlist keeps them. The field is assigned before build
                            // runs, so a CANCEL arriving meanwhile can reach it.
                            expander = new Playlist.Expander(playlist.id, playlist.name);
                            if (expander != null) {
                                expander.author = playlist.author;
                                expander.language = playlist.language;
                                expander.category = playlist.category;
                                expander.artwork = playlist.artwork;
                                expander.ownerClassName = playlist.ownerClassName;
                                new_playlist = expander
                                    .addTracks(res.getStringArray(files_res_id),
                                            res.getStringArray(titles_res_id),
                                            res.getStringArray(descriptions_res_id),
                                            res.getStringArray(track_types_res_id))
                                    .build();
                            }
                        }
                    }
                    // The expander's own cancellation, set by CANCEL or onDestroy during build,
                    // outranks any playlist it produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                    else if (new_playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (new_playlist != null) {
                            Intent broadcast_intent = new Intent();
                            broadcast_intent.setAction(EXPANDED_BROADCAST_ACTION);
                            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before the broadcast,
                            // and the optional save runs after it. Receivers therefore get
                            // EXPANDED before any SAVED or ERROR broadcast from that save.
                            currentPlaylist = new_playlist;
                            broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, new_playlist.id);
                            broadcastManager.sendBroadcast(broadcast_intent);

                            if (save_to_disk) {
                                savePlaylist(new_playlist, filename);
                            }
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (SAVE_INTENT_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; a null playlist or filename
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (CANCEL_INTENT_ACTION.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loads, the loader is neither cancelled nor in ERROR,
     * and the file's timestamp is within max_age_millisecs; every other path returns null with the
     * reason in status. Example with the one-day default: a file stamped 25 hours before loading
     * gives 90,000,000 ms elapsed, above 86,400,000, so the status is STALE and the result is
     * null.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        loader = new Playlist.FileTask();
        Playlist playlist = null;
        if (loader != null) {
            try {
                final long loading_started_millisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && loader.state != Playlist.FileTask.State.ERROR) {
                    // Age is measured to the start of loading, so the time the read takes does not
                    // count. A timestamp later than the start gives a negative value, which also
                    // counts as stale.
                    final long loading_elapsed_millisecs = (loading_started_millisecs - loader.timestamp);
                    if (max_age_millisecs > 0 && (loading_elapsed_millisecs < 0 || loading_elapsed_millisecs > max_age_millisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it is caught first to report
                // NOT_FOUND apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * On success this sets SAVED, sends SAVED_BROADCAST_ACTION and returns. A null playlist, a
     * null or empty filename, or an IOException all fall through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // With loader now the save task, onDestroy sees status SAVING and leaves the task
            // alone, while CANCEL still sets its state to CANCELLED.
            loader = new Playlist.FileTask(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the stored copy in step. commit writes synchronously, so a static status
     * check made right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving as well.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_INTENT_ACTION, null, context, Radio265249_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the staleness check off, so intents built here accept a file of any
        // age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }


    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(SAVED_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * status is read when the broadcast is built, so callers set it first. Filename and playlist
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }

        broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
