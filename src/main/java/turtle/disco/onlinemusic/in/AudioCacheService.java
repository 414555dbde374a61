/*
 * Keeps a map from remote audio URLs to locally cached files for one named cache file, and runs
 * downloads, saves and loads through other services while following their progress by local
 * broadcast. downloadFile starts FileDownloader, adds the URL to pendingUrls, counts it in
 * activeDownloads and puts the service in the foreground. FileDownloaderReceiver and
 * AudioCacheUpdaterReceiver update item status, re-announce results under AudioCache actions and
 * lower the counter; when it reaches zero they save if changed and leave the foreground. loadFile
 * and startSaving start AudioCacheLoader and AudioCacheSaver with only a filename in the intent,
 * and the loader and saver receivers switch or merge the current cache and record save times. Maps
 * are published by filename in a static map, and lastUpdateTime against lastSaveTime decides
 * whether a save is due.
 */
package turtle.disco.onlinemusic.in;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheManager
{
    /**
     * The four receivers are created and registered in onCreate and unregistered and set to null
     * in onDestroy; the null checks in onCreate keep each from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the cache file the current map belongs to; downloadFile sends it as
     * AUDIO_CACHE_FILENAME so FileDownloaderReceiver can tell whether a result belongs to the
     * current map. Empty until switchToFile sets it.
     */
    String currentFilename = "";
    /**
     * Name whose save is running. startSaving refuses a second save under the same name, and the
     * saver receiver drops broadcasts for any other name. onCreate and each finished save set it
     * back to "".
     */
    private String savingFilename;
    /**
     * Name whose load is running. loadFile refuses a repeat of the same name, and CANCELLED and
     * ERROR broadcasts from the loader count only when they match it.
     */
    private String loadingFilename;
    /**
     * A filename waiting to be loaded once the running save ends. Each branch of the saver
     * receiver loads it and then clears it, and loadFile or a LOADED result for the same name also
     * clears it.
     */
    private String nextFilename = "";

    /**
     * Both hold System.currentTimeMillis values and both start at 0, so nothing counts as unsaved
     * at first. Example: a status change at 1000 with the last save at 900 gives unsaved changes;
     * a SAVED result at 1200 clears that.
     */
    private long lastSaveTime;
    private long lastUpdateTime;

    /**
     * URLs whose downloads are being followed. Created on first add and set back to null after the
     * last removal, so null and empty mean the same to isPending.
     */
    private Set<String> pendingUrls;
    /**
     * Number of downloads this service started. Every decrement is clamped at 0, and reaching 0
     * triggers saveIfChanged and stopForeground(true).
     */
    private int activeDownloads;
    /**
     * Optional listener, called after each STATUS_CHANGE broadcast when it is not null.
     */
    private CacheManager.StatusListener statusListener;

    /**
     * Set in onCreate. The builder is made once and reused so that each progress update edits the
     * same notification.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Each broadcast method sends through LocalBroadcastManager, so only receivers in this process
     * get it. CATEGORY_DEFAULT is added so filters that require that category still match.
     */
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("turtle.disco.onlinemusic.in.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("turtle.disco.onlinemusic.in.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }//broadcastCancelled

    /**
     * Carries the original URL and the path of the deleted local file.
     */
    final void broadcastDeleted(String originalUrl, String cachedPath)
    {
        Intent intent = new Intent();
        intent.setAction("turtle.disco.onlinemusic.in.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("turtle.disco.onlinemusic.in.extra.FROM_URI", originalUrl);
        intent.putExtra("turtle.disco.onlinemusic.in.extra.TO_PATH", cachedPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Does nothing when there is no current map, which is the case after onDestroy.
     */
    public final void setItemRetained(String originalUrl, boolean retain)
    {
        if (currentCache != null)
            currentCache.setRetained(originalUrl, retain);
    }

    /**
     * Sent both for results from FileDownloader and for results from AudioCacheUpdater.
     */
    final void broadcastDownloaded(String originalUrl, String cachedPath)
    {
        Intent intent = new Intent();
        intent.setAction("turtle.disco.onlinemusic.in.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("turtle.disco.onlinemusic.in.extra.FROM_URI", originalUrl);
        intent.putExtra("turtle.disco.onlinemusic.in.extra.TO_PATH", cachedPath);
        localBroadcastManager.sendBroadcast(intent);
    }//broadcastDownloaded

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("turtle.disco.onlinemusic.in.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("turtle.disco.onlinemusic.in.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }//broadcastLoaded

    /**
     * Uses the same ERROR action as broadcastErrorMessage, but with an empty FILE and no
     * ERROR_MESSAGE, so receivers cannot tell which item failed. Used for failed loads and saves
     * and for download errors that carry no message.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("turtle.disco.onlinemusic.in.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("turtle.disco.onlinemusic.in.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }//broadcastError

    final void broadcastErrorMessage(String originalUrl, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("turtle.disco.onlinemusic.in.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("turtle.disco.onlinemusic.in.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("turtle.disco.onlinemusic.in.extra.FILE", originalUrl);
        localBroadcastManager.sendBroadcast(intent);
    }//broadcastErrorMessage

    /**
     * The status travels as its enum name(); a receiver can turn it back with CacheStatus.valueOf.
     */
    private void broadcastStatusChange(String originalUrl, CacheItem.CacheStatus status)
    {
        Intent intent = new Intent();
        intent.setAction("turtle.disco.onlinemusic.in.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("turtle.disco.onlinemusic.in.extra.STATUS", status.name());
        intent.putExtra("turtle.disco.onlinemusic.in.extra.FILE", originalUrl);
        localBroadcastManager.sendBroadcast(intent);
    }//broadcastStatusChange

    /**
     * Like the other setters here, this forwards to the current map and does nothing when there is
     * none.
     */
    public final void setItemStatus(String originalUrl, CacheItem.CacheStatus status)
    {
        if (currentCache != null)
            currentCache.setStatus(originalUrl, status);
    }

    public final void setPosition(String originalUrl, int position)
    {
        if (currentCache != null)
            currentCache.setPosition(originalUrl, position);
    }

    /**
     * Stores the percent on the item; the notification bar is driven separately by PROGRESS
     * broadcasts in FileDownloaderReceiver.
     */
    public final void updateProgress(String originalUrl, int percent)
    {
        if (currentCache != null)
            currentCache.setProgress(originalUrl, percent);
    }

    /**
     * Refuses empty names, a null map, and a save under the name already being saved.
     */
    private void startSaving(String filename, AudioCacheMap cache)
    {
        if (filename == null || filename.length() == 0
        || cache == null || filename.equals(savingFilename))
        {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map is registered before the saver starts because the intent carries only the
        // filename.
        registerCache(filename, cache);
        intent.putExtra("turtle.disco.onlinemusic.in.extra.FILENAME", filename);
        // Set before the start, so any further call for this name returns at the guard until a
        // saver broadcast clears it.
        savingFilename = filename;
        // Started as a foreground service through ContextCompat.
        ContextCompat.startForegroundService(this, intent);
    }//startSaving


    /**
     * Saves the current map under currentFilename only when a status change is newer than the last
     * save; startSaving drops the call if currentFilename is still empty.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges())
        {
            startSaving(currentFilename, currentCache);
        }
    }//saveIfChanged

    private boolean hasUnsavedChanges()
    {
        return (lastUpdateTime > lastSaveTime);
    }

    /**
     * Channel id "audio_cache" matches the channel onCreate creates on API 26 and later. The
     * notification is ongoing and alerts only once, so repeated progress updates do not alert
     * again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }//getNotificationBuilder

    /**
     * Reads the flag stored under "notfound_" plus the filename in the private "AudioCacheService"
     * preferences. An empty name gives false. It calls length() on filename directly, so callers
     * must pass a non-null name.
     */
    static boolean wasNotFound(Context context, String filename)
    {
        if (filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
            {
                return prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }//wasNotFound

    /**
     * apply() writes asynchronously. Null or empty names are skipped. This code only ever sets the
     * flag to true.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }//markNotFound


    // ================================== Caches =====================================

    private static Map<String, AudioCacheMap> caches;

    /**
     * The map is static, so every instance in the process shares it and it outlives onDestroy. It
     * is a ConcurrentHashMap made on first use. Passing a null cache removes the entry, and empty
     * names are ignored.
     */
    public static void registerCache(String filename, AudioCacheMap cache)
    {
        if (filename == null || filename.length() == 0)
            return;

        if (caches == null)
            caches = new ConcurrentHashMap<>();
        if (caches == null)
            return;

        if (cache != null)
            caches.put(filename, cache);
        else
            caches.remove(filename);
    }//registerCache


    /**
     * Returns null for empty names, before anything has been registered, and for names with no
     * entry.
     */
    public static AudioCacheMap getCache(String filename)
    {
        if (filename == null || filename.length() == 0 || caches == null)
            return null;

        return caches.get(filename);
    }//getCache

    /**
     * ArraySet ignores duplicates, so a URL added both by downloadFile and by the DOWNLOADING
     * broadcast is stored once.
     */
    private void addPendingUrl(String originalUrl)
    {
        if (pendingUrls == null)
            pendingUrls = new ArraySet<>();
        pendingUrls.add(originalUrl);
    }

    /**
     * Attached to every map this service adopts. It turns a delete result into a DELETED broadcast
     * or an ERROR broadcast that names the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback()
    {
        @Override
        public void onDeleteResult(String originalUrl, String cacheFilePath, boolean success)
        {
            if (success)
                broadcastDeleted(originalUrl, cacheFilePath);
            else
            {
                broadcastErrorMessage(originalUrl, getString
                        (R.string.unable_to_delete_file, cacheFilePath));
            }
        }
    };

    /**
     * Field initializers run in textual order, so deleteCallback above is already set when this
     * runs; declared above it, the map would get null. onCreate attaches statusBroadcaster.
     */
    AudioCacheMap currentCache = new AudioCacheMap(deleteCallback);

    /**
     * Each status change stamps lastUpdateTime, which marks the map as unsaved for
     * hasUnsavedChanges. It then broadcasts STATUS_CHANGE and forwards the change to
     * statusListener.
     */
    private CacheManager.StatusListener statusBroadcaster =
            new CacheManager.StatusListener()
    {
        @Override
        public void onStatusChanged(String originalUrl, CacheItem.CacheStatus status)
        {
            lastUpdateTime = System.currentTimeMillis();

            broadcastStatusChange(originalUrl, status);
            if (statusListener != null)
                statusListener.onStatusChanged(originalUrl, status);
        }
    };

    // Adopts the cache loaded from the given file as the current one (merging the
    // previous entries into it), then deletes that file and forgets it.
    boolean deleteCacheFile(String filename)
    {
        // Returns false for an empty name, for the current file's own name, and, just below, when
        // no map is registered under the name.
        if (filename == null || filename.length() == 0 || filename.equals(currentFilename))
            return false;

        AudioCacheMap loadedCache = getCache(filename);
        if (loadedCache == null)
            return false;

        // Rewires the adopted map so its deletes and status changes report through this service.
        loadedCache.deleteCallback = deleteCallback;
        loadedCache.statusListener = statusBroadcaster;
        if (loadedCache != currentCache && currentCache != null)
            loadedCache.mergeFrom(currentCache);
        currentCache = loadedCache;
        // Registered under the current file's name, so the next save of that file writes the
        // merged map.
        registerCache(currentFilename, currentCache);

        // getFileStreamPath resolves the name inside the app's private files directory.
        File cacheFile = getFileStreamPath(filename);
        String cacheFilePath = cacheFile.getAbsolutePath();
        if (cacheFile.exists())
        {
            // the deletion result is not acted upon
            new FileDeleteTask(new FileDeleteTask.DeleteListener()
            {
                @Override
                public void onResult(boolean success)
                {
                }
            }).execute(cacheFilePath);
        }
        // Set whether or not the file existed, so wasNotFound reports true for this name from now
        // on.
        markNotFound(this, filename);

        // Removes the entry, so getCache(filename) returns null afterwards.
        if (caches != null)
            caches.remove(filename);
        return true;
    }//deleteCacheFile

    //============================== Receivers ======================================

    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        /**
         * Handles AudioCacheSaver results. Each branch drops broadcasts for any name other than
         * savingFilename, clears it so a new save can start, and then loads nextFilename if one is
         * waiting.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("turtle.disco.onlinemusic.in.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("turtle.disco.onlinemusic.in.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename))
                    return;

                // Only a successful save stamps lastSaveTime. After a cancel or an error
                // hasUnsavedChanges stays true, so a later saveIfChanged tries again.
                lastSaveTime = System.currentTimeMillis();
                broadcastSaved(filename);
                savingFilename = "";

                if (nextFilename != null && nextFilename.length() > 0)
                {
                    loadFile(nextFilename);
                    nextFilename = "";
                }
            }
            else if ("turtle.disco.onlinemusic.in.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("turtle.disco.onlinemusic.in.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename))
                    return;

                broadcastCancelled(filename);
                savingFilename = "";

                if (nextFilename != null && nextFilename.length() > 0)
                {
                    loadFile(nextFilename);
                    nextFilename = "";
                }
            }
            else if ("turtle.disco.onlinemusic.in.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("turtle.disco.onlinemusic.in.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename))
                    return;

                // Sent without the filename, since broadcastError carries an empty FILE.
                broadcastError();
                savingFilename = "";

                if (nextFilename != null && nextFilename.length() > 0)
                {
                    loadFile(nextFilename);
                    nextFilename = "";
                }
            }
        }
    }//AudioCacheSaverReceiver


    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        /**
         * Handles AudioCacheLoader results. MERGE_AND_DELETE marks a load that folds another file
         * into the current map through deleteCacheFile; those branches never touch
         * loadingFilename.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("turtle.disco.onlinemusic.in.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("turtle.disco.onlinemusic.in.extra.FILENAME");
                if (filename == null || filename.length() == 0)
                    return;

                if (intent.getBooleanExtra("turtle.disco.onlinemusic.in.extra.MERGE_AND_DELETE", false))
                {
                    // lastUpdateTime is stamped only when the merge took place, so the merged
                    // entries count as unsaved and the next saveIfChanged writes them.
                    if (deleteCacheFile(filename))
                    {
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
                else
                {
                    // Loads that finish for a file that is no longer current are ignored, so a
                    // late result cannot replace the cache the user switched to. The load has
                    // ended all the same.
                    if (!filename.equals(currentFilename))
                    {
                        if (filename.equals(loadingFilename))
                            loadingFilename = "";
                        return;
                    }

                    // The previous entries are merged into the map registered under this name. If
                    // none is registered, switchToFile makes an empty map and starts another load.
                    switchToFile(filename, true);

                    if (filename.equals(nextFilename))
                        nextFilename = "";

                    // Stamped so the switched and merged map counts as unsaved.
                    lastUpdateTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFilename = "";
                }
            }
            else if ("turtle.disco.onlinemusic.in.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("turtle.disco.onlinemusic.in.extra.FILENAME");
                // A cancel counts only for the tracked load; others are ignored.
                if (filename == null || !filename.equals(loadingFilename))
                    return;

                broadcastCancelled(filename);
                loadingFilename = "";
            }
            else if ("turtle.disco.onlinemusic.in.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
            .equals(action))
            {
                String filename = intent.getStringExtra("turtle.disco.onlinemusic.in.extra.FILENAME");

                // For merge loads a missing file is only recorded, so wasNotFound can report it
                // later; no error is broadcast. markNotFound skips a null name.
                if (intent.getBooleanExtra("turtle.disco.onlinemusic.in.extra.MERGE_AND_DELETE", false))
                    markNotFound(AudioCacheService.this, filename);
                else
                {
                    if (filename == null || !filename.equals(loadingFilename))
                        return;

                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("turtle.disco.onlinemusic.in.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("turtle.disco.onlinemusic.in.extra.FILENAME");

                // Errors on merge loads are dropped silently; only a regular load that matches
                // loadingFilename reports one.
                if (!intent.getBooleanExtra("turtle.disco.onlinemusic.in.extra.MERGE_AND_DELETE", false))
                {
                    if (filename == null || !filename.equals(loadingFilename))
                        return;

                    broadcastError();
                    loadingFilename = "";
                }
            }
        }//onReceive

    }//AudioCacheLoaderReceiver

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        /**
         * Handles AudioCacheUpdater results. This service starts the updater when a download
         * finishes for a cache file other than the current one. KEY holds the URL and PATH the
         * local file.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("turtle.disco.onlinemusic.in.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String uri = intent.getStringExtra("turtle.disco.onlinemusic.in.extra.KEY");
                if (uri == null || uri.length() == 0)
                    return;
                String path = intent.getStringExtra("turtle.disco.onlinemusic.in.extra.PATH");

                boolean autoPlay = intent.getBooleanExtra("turtle.disco.onlinemusic.in.extra.AUTOPLAY", false);
                // Autoplay fires before the pending check, so it runs even for a URL this service
                // is not following. A CanceledException, thrown when the PendingIntent was
                // cancelled, is swallowed.
                if (autoPlay)
                {
                    PendingIntent autoPlayIntent = intent.getParcelableExtra
                    ("turtle.disco.onlinemusic.in.extra.AUTOPLAY_INTENT");

                    if (autoPlayIntent != null)
                    {
                        try
                        {
                            autoPlayIntent.send();
                        }
                        catch (PendingIntent.CanceledException e)
                        {/**/}
                    }
                }

                // Only a followed URL lowers the counter; an unfollowed one is still announced as
                // downloaded.
                if (isPending(uri))
                {
                    if (pendingUrls != null)
                    {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }

                    broadcastDownloaded(uri, path);

                    // The clamp keeps the counter from going below 0 when more results arrive than
                    // starts were counted. At 0 the map is saved if changed and the foreground
                    // notification is removed.
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                else
                    broadcastDownloaded(uri, path);
            }
            else if ("turtle.disco.onlinemusic.in.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("turtle.disco.onlinemusic.in.extra.KEY");

                if (uri == null || uri.length() == 0)
                    return;

                // A cancel for a URL that is not being followed is ignored entirely, and no
                // broadcast goes out for it.
                if (!isPending(uri))
                    return;

                if (pendingUrls != null)
                {
                    pendingUrls.remove(uri);
                    if (pendingUrls.isEmpty())
                        pendingUrls = null;
                }

                activeDownloads--;
                if (activeDownloads <= 0)
                {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
            else if ("turtle.disco.onlinemusic.in.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("turtle.disco.onlinemusic.in.extra.KEY");

                if (uri == null || uri.length() == 0)
                    return;

                // As with a cancel, an updater error only ends tracking; nothing is broadcast.
                if (isPending(uri))
                {
                    if (pendingUrls != null)
                    {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }


    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Handles FileDownloader results. isCurrentFilename is true when the result was started
         * for the current cache file. A result for another file is still applied when the current
         * map holds the URL, as it may after a merge.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("turtle.disco.onlinemusic.in.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFilename
                = ((filename != null) && (filename.equals(currentFilename)));

            // The checks are separate ifs, but an action matches only one of them.
            if ("turtle.disco.onlinemusic.in.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String uri = intent.getStringExtra("turtle.disco.onlinemusic.in.extra.FROM_URI");
                if (uri == null || uri.length() == 0)
                    return;
                // Skipped when the result belongs neither to the current file nor to a URL the
                // current map knows.
                if (!isCurrentFilename && !currentCache.hasItem(uri))
                    return;

                String path = intent.getStringExtra("turtle.disco.onlinemusic.in.extra.TO_PATH");

                currentCache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                // Added here too, so a download started elsewhere is followed; activeDownloads is
                // not raised for it.
                addPendingUrl(uri);
                broadcastDownloading(uri, path);
            }

            // Both blocks below can run. For the current file only the first runs. For another
            // file whose URL the current map holds, both run. For another file with an unknown URL
            // only the second runs, handing the result to the updater.
            if ("turtle.disco.onlinemusic.in.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String uri = intent.getStringExtra("turtle.disco.onlinemusic.in.extra.FROM_URI");
                if (uri == null || uri.length() == 0)
                    return;

                String path;
                if (isCurrentFilename || currentCache.hasItem(uri))
                {
                    path = intent.getStringExtra("turtle.disco.onlinemusic.in.extra.TO_PATH");

                    // Marks the item retained and DOWNLOADED in the current map.
                    currentCache.setRetained(uri, true);
                    currentCache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);

                    boolean autoPlay = intent.getBooleanExtra("turtle.disco.onlinemusic.in.extra.AUTOPLAY", false);
                    if (autoPlay)
                    {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra
                        ("turtle.disco.onlinemusic.in.extra.AUTOPLAY_INTENT");

                        if (autoPlayIntent != null)
                        {
                            try
                            {
                                autoPlayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {/**/}
                        }
                    }

                    // Computed before the removal below, since isPending would be false
                    // afterwards. For the current file the counter drops even when the URL was not
                    // pending.
                    boolean doneTracking = isCurrentFilename || isPending(uri);
                    if (pendingUrls != null)
                    {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    broadcastDownloaded(uri, path);

                    if (doneTracking)
                    {
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                if (!isCurrentFilename)
                {
                    path = intent.getStringExtra("turtle.disco.onlinemusic.in.extra.TO_PATH");

                    // The updater needs the filename, the URL and the path; without any of them
                    // nothing is started.
                    if (filename == null || filename.isEmpty() || uri == null || uri.isEmpty()
                            || path == null || path.isEmpty())
                    {
                        return;
                    }

                    Intent updaterIntent = new Intent(
                            "turtle.disco.onlinemusic.in.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                            getApplicationContext(), AudioCacheUpdater.class);

                    if(intent != null)
                    {
                        // Copies every downloader extra, AUTOPLAY and AUTOPLAY_INTENT among them;
                        // the updater receiver reads those same extras from its SAVED broadcast.
                        updaterIntent.putExtras(intent.getExtras());
                    }

                    // Put after the copy, so these values replace any entries with the same keys
                    // from the downloader.
                    updaterIntent.putExtra("turtle.disco.onlinemusic.in.extra.AUDIO_CACHE_FILENAME", filename);
                    updaterIntent.putExtra("turtle.disco.onlinemusic.in.extra.KEY", uri);
                    updaterIntent.putExtra("turtle.disco.onlinemusic.in.extra.PATH", path);
                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                }
                return;
            }

            if ("turtle.disco.onlinemusic.in.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // Progress updates the notification only; item status is left unchanged.
                String uri = intent.getStringExtra("turtle.disco.onlinemusic.in.extra.FROM_URI");
                if (uri == null || uri.length() == 0)
                    return;
                if (!isCurrentFilename && !currentCache.hasItem(uri))
                    return;

                long progressBytes = intent.getLongExtra("turtle.disco.onlinemusic.in.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("turtle.disco.onlinemusic.in.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("turtle.disco.onlinemusic.in.extra.TO_PATH");

                String filepath = "";
                int lastSlashAt = -1;
                if (path != null)
                {
                    // The shown text is the part after the last '/' or, if there is none, after
                    // the last '\'. Example: "/data/music/song.mp3" shows "song.mp3"; a null path
                    // shows "".
                    lastSlashAt = path.lastIndexOf('/');
                    if (lastSlashAt < 0)
                        lastSlashAt = path.lastIndexOf('\\');

                    if (lastSlashAt < 0)
                        filepath = path;
                    else
                    {
                        filepath = path.substring(lastSlashAt + 1);
                    }
                }
                // When PROGRESS_BYTES or TOTAL_BYTES is missing, it defaults to 0.
                Notification notification = getNotificationBuilder()
                        .setContentText(filepath)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();

                // Uses the same id as startForeground, so this replaces the foreground
                // notification.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }

            if ("turtle.disco.onlinemusic.in.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("turtle.disco.onlinemusic.in.extra.FROM_URI");
                if (uri == null || uri.length() == 0)
                    return;
                if (!isCurrentFilename && !currentCache.hasItem(uri))
                    return;

                // Status is set before tracking ends, so listeners see CANCELLED even when the
                // counter is unaffected.
                currentCache.setStatus(uri, CacheItem.CacheStatus.CANCELLED);


                // Tracking ends for the current file, or for a URL still pending; otherwise the
                // counter stays as it is.
                boolean doneTracking = isCurrentFilename || isPending(uri);
                if (doneTracking)
                {
                    if (pendingUrls != null)
                    {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("turtle.disco.onlinemusic.in.FileDownloader.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("turtle.disco.onlinemusic.in.extra.FROM_URI");
                if (uri == null || uri.length() == 0)
                    return;
                if (!isCurrentFilename && !currentCache.hasItem(uri))
                    return;

                // The ERROR status is stored before the error is announced.
                currentCache.setStatus(uri, CacheItem.CacheStatus.ERROR);

                String errorMessage = intent.getStringExtra("turtle.disco.onlinemusic.in.extra.ERROR_MESSAGE");

                // An error with a message goes out with the message and the URL. Otherwise
                // broadcastError sends an empty FILE.
                if (errorMessage != null && errorMessage.length() > 0)
                    broadcastErrorMessage(uri, errorMessage);
                else
                    broadcastError();

                // Same ending as for a cancel: the URL leaves pendingUrls and the counter drops,
                // clamped at 0.
                boolean doneTracking = isCurrentFilename || isPending(uri);
                if (doneTracking)
                {
                    if (pendingUrls != null)
                    {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }//onReceive


        /**
         * Lives on the inner class but uses the service's localBroadcastManager.
         */
        void broadcastDownloading(String originalUrl, String cachedPath)
        {
            Intent intent = new Intent();
            intent.setAction("turtle.disco.onlinemusic.in.AudioCache.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("turtle.disco.onlinemusic.in.extra.FROM_URI", originalUrl);
            intent.putExtra("turtle.disco.onlinemusic.in.extra.TO_PATH", cachedPath);
            localBroadcastManager.sendBroadcast(intent);
        }//broadcastDownloading

    }//FileDownloaderReceiver

    /**
     * Set in onCreate; every broadcast method needs it, so none can run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;


    // =========================== CacheManager interface =========================

    @Override
    public final CacheItem getItem(String originalUrl)
    {
        // Falls back to CacheItem.empty() when there is no map, as after onDestroy.
        return (currentCache != null) ? currentCache.getItem(originalUrl)
                : CacheItem.empty();
    }

    /**
     * False when there is no map.
     */
    @Override
    public final boolean hasItem(String originalUrl)
    {
        return (currentCache != null) && currentCache.hasItem(originalUrl);
    }

    /**
     * False when there is no map; whether the file still exists on disk is not checked here.
     */
    @Override
    public final boolean isItemCached(String originalUrl)
    {
        return (currentCache != null) && currentCache.isCached(originalUrl);
    }

    @Override
    public final String getItemPath(String originalUrl)
    {
        // Returns "" when there is no map.
        return (currentCache != null) ? currentCache.getPath(originalUrl)
                : "";
    }

    /**
     * Queues without overwrite or autoplay; the result is that of downloadFile.
     */
    @Override
    public final boolean queueDownload(String originalUrl)
    {
        return downloadFile(originalUrl, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, and when a cached file exists (marked READY
     * with ALREADY_IN_CACHE, no download). Returns false, changing nothing, for a null map, an
     * empty URL or no connection. Otherwise it marks the item QUEUED, assigns a path and starts
     * FileDownloader.
     */
    @Override
    public final boolean downloadFile(String originalUrl, boolean overwrite,
                                boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isPending(originalUrl))
        {
            return true;
        }

        AudioCacheMap cache = currentCache;
        if (cache != null && originalUrl != null && originalUrl.length() > 0)
        {
            if (!overwrite && cache.isCached(originalUrl))
            {
                String cachedPath = cache.getPath(originalUrl);
                // A cached entry whose file is gone falls through to a new download.
                if ((new File(cachedPath)).exists())
                {
                    cache.setStatus(originalUrl, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(originalUrl, cachedPath);
                    return true;
                }
            }

            if (NetworkChecker.areWeConnected())
            {
                // QUEUED is set before the directory and path are made, so listeners hear of the
                // item before the download starts.
                cache.setStatus(originalUrl, CacheItem.CacheStatus.QUEUED);
                File cacheDir = new File(cache.getDirectory());
                // The result of mkdirs is ignored; it is also false when the directory already
                // exists.
                cacheDir.mkdirs();
                String cachePath = cache.createPath(originalUrl);
                // The path is stored first, since the intent below reads it back from the map.
                cache.setPath(originalUrl, cachePath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("turtle.disco.onlinemusic.in.extra.FROM_URI", originalUrl);
                intent.putExtra("turtle.disco.onlinemusic.in.extra.TO_PATH", cache.getPath(originalUrl));
                intent.putExtra("turtle.disco.onlinemusic.in.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("turtle.disco.onlinemusic.in.extra.AUTOPLAY", autoplay);
                // Tells the receiver which cache file the download was started for, so results
                // that arrive after a switch can be routed.
                intent.putExtra("turtle.disco.onlinemusic.in.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("turtle.disco.onlinemusic.in.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("turtle.disco.onlinemusic.in.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("turtle.disco.onlinemusic.in.extra.OVERWRITE", overwrite);

                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("turtle.disco.onlinemusic.in.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableTypes);

                // The counter goes up and the foreground notification starts only for a download
                // that is started.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);

                startService(intent);
                // Marked pending after the start, so a second call for the same URL returns early
                // at isPending.
                addPendingUrl(originalUrl);
                return true;
            }
        }
        return false;
    }//downloadFile

    /**
     * True means the request was taken, not that the file is gone. An item with an empty path
     * returns true with nothing done. A missing file is reset to not retained and READY without a
     * broadcast. Otherwise the file is deleted in the background.
     */
    @Override
    public final boolean deleteItem(final String originalUrl)
    {
        // Deleting a local file needs no connection. It returns false when there is no cache or
        // no URL.
        if (currentCache == null || originalUrl == null || originalUrl.length() == 0)
        {
            return false;
        }

        if (!currentCache.isCached(originalUrl))
            return false;

        final String cachePath = currentCache.getPath(originalUrl);

        if (cachePath == null || cachePath.length() == 0)
        {
            return true;
        }
        if (!new File(cachePath).exists())
        {
            currentCache.setRetained(originalUrl, false);
            currentCache.setStatus(originalUrl, CacheItem.CacheStatus.READY);
            return true;
        }

        FileDeleteTask deleteTask = new FileDeleteTask
        (
         new FileDeleteTask.DeleteListener()
         {
             @Override
             public void onResult(boolean success)
             {
                 // On success the item is reset and DELETED is broadcast; on failure an ERROR
                 // carries the path.
                 if (success)
                 {
                     currentCache.setRetained(originalUrl, false);
                     currentCache.setStatus(originalUrl, CacheItem.CacheStatus.READY);
                     broadcastDeleted(originalUrl, cachePath);
                 }
                 else
                 {
                     broadcastErrorMessage(originalUrl, getString
                             (R.string.unable_to_delete_file, cachePath));
                 }
             }
         }
        );
        deleteTask.execute(cachePath);
        return true;
    }//deleteItem

    /**
     * Sent when downloadFile finds the file already on disk and skips the download.
     */
    void broadcastAlreadyInCache(String originalUrl, String cachedPath)
    {
        Intent intent = new Intent();
        intent.setAction("turtle.disco.onlinemusic.in.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("turtle.disco.onlinemusic.in.extra.FROM_URI", originalUrl);
        intent.putExtra("turtle.disco.onlinemusic.in.extra.TO_PATH", cachedPath);
        localBroadcastManager.sendBroadcast(intent);
    }//broadcastAlreadyInCache

    /**
     * False for a null URL and whenever pendingUrls is null.
     */
    final boolean isPending(String originalUrl)
    {
        return (pendingUrls != null && originalUrl != null
                && pendingUrls.contains(originalUrl));
    }

    final void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("turtle.disco.onlinemusic.in.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("turtle.disco.onlinemusic.in.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }//broadcastSaved

    /**
     * Ignores empty names and the name already loading. A different name replaces loadingFilename,
     * so CANCELLED and ERROR results for the earlier load are then ignored.
     */
    final void loadFile(String filename)
    {
        if (filename == null || filename.length() == 0 || filename.equals(loadingFilename))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("turtle.disco.onlinemusic.in.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);

        // Clears nextFilename when this load covers it.
        if (filename.equals(nextFilename))
            nextFilename = "";
    }//loadFile

    /**
     * Subject to startSaving's guards, so an empty filename does nothing.
     */
    final void saveCache(String filename)
    {
        startSaving(filename, currentCache);
    }

    /**
     * With no registered map for the name, it starts an empty map, registers it and loads the
     * file, and mergeWithPrevious has no effect. Otherwise it adopts the registered map, merging
     * the previous one in if asked. currentFilename is set last in both cases.
     */
    final void switchToFile(String filename, boolean mergeWithPrevious)
    {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null)
        {
            currentCache = new AudioCacheMap(deleteCallback);
            currentCache.statusListener = statusBroadcaster;
            registerCache(filename, currentCache);
            loadFile(filename);
        }
        else
        {
            newCache.deleteCallback = deleteCallback;
            newCache.statusListener = statusBroadcaster;

            if (mergeWithPrevious && (currentCache != null) && (newCache != currentCache))
            {
                newCache.mergeFrom(currentCache);
            }
            currentCache = newCache;
        }

        currentFilename = filename;
    }//switchToFile

    // =========================== Service events ================================

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true makes Android call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Sets up the broadcast manager and the notification channel, makes sure a usable map exists,
     * and registers the four receivers.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only on API 26 and later. IMPORTANCE_LOW makes no sound, and
        // the channel is hidden on the lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel
            (
            "audio_cache",
            getString(R.string.audio_manager_notification_channel),
            NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(
                    Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the static AudioCacheMap.EMPTY, so the service never writes
        // into that shared instance.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(deleteCallback);
        currentCache.statusListener = statusBroadcaster;

        if (downloaderReceiver == null)
        {
            IntentFilter downloaderFilter
                    = new IntentFilter("turtle.disco.onlinemusic.in.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("turtle.disco.onlinemusic.in.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("turtle.disco.onlinemusic.in.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("turtle.disco.onlinemusic.in.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("turtle.disco.onlinemusic.in.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null)
        {
            IntentFilter saverFilter
                    = new IntentFilter("turtle.disco.onlinemusic.in.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("turtle.disco.onlinemusic.in.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("turtle.disco.onlinemusic.in.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // savingFilename starts as "" so the equals checks in the saver receiver have a
                // value to compare.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter loaderFilter
                    = new IntentFilter("turtle.disco.onlinemusic.in.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("turtle.disco.onlinemusic.in.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("turtle.disco.onlinemusic.in.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("turtle.disco.onlinemusic.in.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // loadingFilename starts as "" for the same reason.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter updaterFilter
                    = new IntentFilter("turtle.disco.onlinemusic.in.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("turtle.disco.onlinemusic.in.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("turtle.disco.onlinemusic.in.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }//onCreate

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no late broadcast reaches a service being torn
        // down.
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {

            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // A save may start here, but its result reaches no receiver of this instance, so
        // lastSaveTime is not updated.
        saveIfChanged();

        if (currentCache != null)
        {
            // Detached because the map may still be reachable through the static caches map and
            // must not call back into a destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        // With no map left, the CacheManager methods fall back to their empty results.
        currentCache = null;

        super.onDestroy();
    }//onDestroy

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        if (action.equals("turtle.disco.onlinemusic.in.AudioCache.action.START"))
        {

        }
        else if (action.equals("turtle.disco.onlinemusic.in.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("turtle.disco.onlinemusic.in.extra.FILENAME");

            // An empty FILENAME falls back to currentFilename; if both are empty, saveCache
            // ignores the call.
            boolean useCurrent = (filename == null || filename.length() == 0);
            if (useCurrent && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;

            // With ONLY_IF_CHANGED the save runs only when hasUnsavedChanges is true.
            boolean onlyIfChanged = intent.getBooleanExtra("turtle.disco.onlinemusic.in.extra.ONLY_IF_CHANGED",
                    false);
            if (onlyIfChanged)
            {
                if (hasUnsavedChanges())
                    saveCache(filename);
            }
            else
                saveCache(filename);
        }
        else if (action.equals("turtle.disco.onlinemusic.in.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("turtle.disco.onlinemusic.in.extra.FILENAME");

            // Same fallback as for saving; loadFile ignores an empty name.
            boolean useCurrent = (filename == null || filename.length() == 0);
            if (useCurrent && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            loadFile(filename);
        }
        else if (action.equals("turtle.disco.onlinemusic.in.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("turtle.disco.onlinemusic.in.AudioCache.action.DOWNLOAD"))
        {
            String uri = intent.getStringExtra("turtle.disco.onlinemusic.in.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("turtle.disco.onlinemusic.in.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("turtle.disco.onlinemusic.in.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra
                    ("turtle.disco.onlinemusic.in.extra.AUTOPLAY_INTENT");
            // The result is ignored; a rejected download leaves no trace beyond any status it set.
            downloadFile(uri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("turtle.disco.onlinemusic.in.AudioCache.action.DELETE"))
        {
            String uri = intent.getStringExtra("turtle.disco.onlinemusic.in.extra.FROM_URI");
            // Whether the delete was accepted is not reported back to the caller.
            deleteItem(uri);
        }
        return START_NOT_STICKY;
    }//onStartCommand

}//AudioCacheService
