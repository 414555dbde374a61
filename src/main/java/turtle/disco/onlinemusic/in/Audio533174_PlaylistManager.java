/*
 * Loads a playlist file, expands the current playlist from string-array resources, or saves it to
 * the app's private storage, handling one intent at a time on the IntentService worker thread.
 * Each step records a PlaylistStatus both in a volatile field and in shared preferences, so other
 * components can read it through the static readStatus helpers without a service instance. Results
 * go out as local broadcasts carrying the status name, filename or playlist id. The loaded or
 * expanded playlist is kept in a static field that later EXPAND and SAVE intents read. A CANCEL
 * intent is handled on the main thread in onStartCommand, which marks the active loader or
 * expander so the worker sees it once its current call returns.
 */
package turtle.disco.onlinemusic.in;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio533174_PlaylistManager extends IntentService {

    /**
     * Shared preferences file that holds the status under the key "STATUS"; setStatus writes it
     * and readStatus reads it.
     */
    private static final String PREFS_NAME = "turtle.disco.onlinemusic.in.Audio533174.PlaylistManager";

    /**
     * Action and broadcast names start with the string getActionPrefix returns; the extra keys
     * below use a different prefix, so that prefix does not match them.
     */
    private static final String ACTION_LOAD = "turtle.disco.onlinemusic.in.Audio533174.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "turtle.disco.onlinemusic.in.Audio533174.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "turtle.disco.onlinemusic.in.Audio533174.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "turtle.disco.onlinemusic.in.Audio533174.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    private static final String BROADCAST_ERROR = "turtle.disco.onlinemusic.in.Audio533174.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = "turtle.disco.onlinemusic.in.Audio533174.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = "turtle.disco.onlinemusic.in.Audio533174.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "turtle.disco.onlinemusic.in.Audio533174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "turtle.disco.onlinemusic.in.Audio533174.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = "turtle.disco.onlinemusic.in.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "turtle.disco.onlinemusic.in.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "turtle.disco.onlinemusic.in.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "turtle.disco.onlinemusic.in.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "turtle.disco.onlinemusic.in.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "turtle.disco.onlinemusic.in.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "turtle.disco.onlinemusic.in.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "turtle.disco.onlinemusic.in.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "turtle.disco.onlinemusic.in.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The default maximum age when a load intent carries no age extra.
     */
    private static final long ONE_DAY_IN_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Written on the main thread by onStartCommand and read by the worker thread, hence volatile.
     * Nothing here clears it, so after a cancel every later LOAD on the same instance reports
     * CANCELLED_LOADING and every EXPAND reports CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /** Status of Playlist operations */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load and each save; onStartCommand and onDestroy set its state to CANCELLED
     * from the main thread while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Broadcaster for sending back status of loading/saving/expanding playlists
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives a service instance and is shared with the static accessors. It is set
     * only after a successful load or expand, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio533174_PlaylistManager() {
        super("Audio533174_PlaylistManager");
    }

    /** Creates an intent that loads the given playlist file regardless of its age. */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent would fall back to one day.
        final Intent intent
                = new Intent(ACTION_LOAD, null, context, Audio533174_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return "turtle.disco.onlinemusic.in.Audio533174.PlaylistManager.";
    }

    /**
     * Returns a playlist only when loading succeeds, is not cancelled, and the file is fresh
     * enough. If it returns null, the status tells why: STALE, NOT_FOUND, ERROR_LOADING, or the
     * caller's LOADING when the loader failed or was cancelled.
     */
    private Playlist loadPlaylist(String filename, long max_age) {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load starts, so the age is measured from the start of loading
                // rather than its end.
                long timestamp = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed loader returns null without changing the status. The status
                // therefore stays at whatever the caller set, LOADING for ACTION_LOAD.
                if ( loader.isCancelled() )
                    return p;
                if ( loader.state == Playlist.PlaylistLoader.LoadState.FAILED )
                    return p;
                // Example: with max_age 86,400,000 (one day) and a file stamped 90,000,000 ms
                // before this timestamp, age exceeds max_age, giving STALE and null. A file
                // stamped in the future gives a negative age and is also stale. A max_age of 0 or
                // less skips the check.
                long age = timestamp - loader.timestamp;
                if (max_age > 0 && ( age < 0L || age > max_age ) ) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                p = new Playlist(loader, this);
                setStatus(PlaylistStatus.FRESH);
                // The audio service is told about the playlist before onHandleIntent decides
                // whether to publish it, so it can hear of a playlist that a late cancel then
                // keeps out of currentPlaylist.
                AudioService.onPlaylistLoaded(p);
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Gives UNKNOWN when nothing has been stored. Status.valueOf throws IllegalArgumentException
     * if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS") ) {
            final String name = sharedPreferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name() );
            status = PlaylistStatus.valueOf( name );
        }
        return status;
    }

    /**
     * Sends the current status field, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent localIntent = new Intent(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            localIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlist_id != null)
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        broadcaster.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise it
     * writes through a loader that wraps the playlist and ends in SAVED plus a saved broadcast, or
     * in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist p, String filename) {
        if ( p == null || filename == null || "".equals(filename) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader is replaced by one that wraps p, so a cancel or destroy during the save acts
        // on this loader, not on the last load's.
        loader = new Playlist.PlaylistLoader(p);
        if (loader == null) {
            return;
        }
        try {
            loader.state = Playlist.PlaylistLoader.LoadState.SAVING;
            DataOutputStream out = null;
            try {
                // With MODE_PRIVATE, openFileOutput replaces any existing file of that name in the
                // app's private files directory.
                out = new DataOutputStream( new BufferedOutputStream( openFileOutput(filename, Context.MODE_PRIVATE) ) );
                loader.write(out);
                loader.state = Playlist.PlaylistLoader.LoadState.SAVED;
            } catch (IOException ioe) {
                loader.state = Playlist.PlaylistLoader.LoadState.FAILED;
                throw ioe;
            } finally {
                // Errors from flush or close pass on, so they fail the save just like write
                // errors. They reach the outer catch and end in ERROR_SAVING. The stream is closed
                // even when flush fails.
                if (out != null) {
                    try {
                        out.flush();
                    } finally {
                        out.close();
                    }
                }
            }
            // Reached only when write, flush and close all succeed.
            setStatus(PlaylistStatus.SAVED);
            // broadcast message
            Intent localIntent = new Intent(BROADCAST_PLAYLIST_SAVED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Add the filename of the saved file for reference
            localIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(localIntent);
            return;
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so once this returns, readStatus calls in this process see the
     * new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * These read the persisted value, not the field. A process killed mid-operation therefore
     * leaves LOADING, SAVING or EXPANDING stored until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Method invoked when the Service is first created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Method invoked when the Service is destroyed; cancels running work.
     */
    @Override
    public void onDestroy() {
        // While a save is running the loader is left alone, so shutting down does not mark a save
        // in progress as cancelled. Only the state fields change here; the worker notices them
        // after its current call.
        if ( status != PlaylistStatus.SAVING && loader != null
                && (loader.state == Playlist.PlaylistLoader.LoadState.LOADING
                        || loader.state == Playlist.PlaylistLoader.LoadState.SAVING) ) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ( expander != null &&
                (expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING
                        || expander.state == Playlist.PlaylistExpander.ExpanderState.WAITING) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Loads, expands or saves a playlist depending on the intent's action
     * and broadcasts the result.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents run one at a time in arrival order on the worker thread, so a queued SAVE sees
        // the currentPlaylist left by an earlier LOAD or EXPAND.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is missing; createLoadIntent sets 0 to accept
                // any age.
                long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);
                Playlist p;
                if ( filename == null || "".equals(filename) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    p = loadPlaylist(filename, max_age);
                }
                // Checked after loading because a cancel can arrive while load runs. It overrides
                // even a FRESH result, so currentPlaylist stays unchanged. An expander still
                // cancelled from an earlier EXPAND also makes this load report CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (p == null) {
                    // Do not set to currentPlaylist, but broadcast failure.
                    Intent intentWarning = new Intent(BROADCAST_PLAYLIST_NOT_LOADED);
                    intentWarning.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status name tells receivers which failure happened, for example STALE or
                    // NOT_FOUND.
                    intentWarning.putExtra(EXTRA_STATUS, this.status.name());
                    intentWarning.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intentWarning);
                    return;
                } else {
                    if (p != null) {
                        // Broadcast the loaded playlist:
                        Intent localIntent = new Intent(BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = p;
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcaster.sendBroadcast(localIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expands the current playlist, not one named in the intent. Without a loaded or
                // expanded playlist it fails with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist current = currentPlaylist;
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = current.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: a null filename gives !"".equals(null) == true, so with the flag set it
                // still tries to save, and savePlaylist then reports ERROR_SAVING. Only an empty
                // string turns saving off here.
                final boolean save_after_expanding =
                        !"".equals(filename)
                                && intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false );
                Playlist p = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        // instantiate PlaylistExpander:
                        expander = new Playlist.PlaylistExpander(playlistId,
                                current.source);
                        if (expander != null) {
                            // The four arrays come from the resource ids in the extras.
                            String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions  = res.getStringArray(descriptionsResId);
                                String[] track_types = res.getStringArray(trackTypesResId);
                            // expand:
                            expander.name = current.name;
                            expander.description = current.description;
                            expander.title = current.title;
                            expander.type = current.type;
                            p = expander.expand(files,
                                        titles, descriptions, track_types)
                                    .build();
                        }
                    }
                }
                // A cancel during expand takes priority over any result, so currentPlaylist is not
                // replaced.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (p != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Pass the playlist that was expanded, not the result.
                    AudioService.onPlaylistExpanded(current);
                    if (p != null) {
                        // Broadcast the expanded playlist:
                        Intent localIntent = new Intent(BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing currentPlaylist means a later SAVE writes the expanded
                        // playlist.
                        currentPlaylist = p;
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcaster.sendBroadcast(localIntent);
                    }
                    // The save runs on this same worker call after the expanded broadcast, so the
                    // status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (save_after_expanding) {
                        savePlaylist(p, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. If no playlist is loaded it sets ERROR_SAVING
                // and broadcasts an error.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Handles cancellation here rather than in onHandleIntent(), because
     * onStartCommand runs on the main thread and is not delayed by the
     * intents still queued for onHandleIntent().
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs at once on the main thread, ahead of any intents still queued. After stopSelf,
            // the intent is still passed to the base class, which queues it for onHandleIntent,
            // where CANCEL does nothing.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
