package turtle.disco.onlinemusic.in;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the cache registered under FILENAME to that file in the app's files. It is started with
 * startForegroundService, so it runs in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * AudioCacheSaver and AudioCacheUpdater both use this id, so each replaces the other's
     * notification.
     */
    private static final int NOTIFICATION_ID = 533174;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Puts the service in the foreground on the "audio_cache" channel, creating it if missing. */
    static void startForeground(Service service) {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelName = service.getString(R.string.audio_manager_notification_channel);
        // Notification channels exist only from Android O. On older versions the channel id passed
        // to the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel("audio_cache") == null) {
            manager.createNotificationChannel(new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW));
        }
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(channelName)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    /** Broadcasts the result with the request's extras, as AudioCacheService's receivers read them. */
    static void sendResult(Context context, String action, Intent request) {
        Intent broadcast = new Intent(action);
        // Receivers' filters must list CATEGORY_DEFAULT, because every category on the intent has
        // to match the filter.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied, so FILENAME and MERGE_AND_DELETE come back
        // unchanged.
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This comes first, because a service started with startForegroundService must call
        // startForeground promptly.
        startForeground(this);
        String filename = intent.getStringExtra("turtle.disco.onlinemusic.in.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "CANCELLED";
        // If no cache is registered under FILENAME, nothing is written and the result is
        // CANCELLED.
        if (cache != null) {
            try {
                AudioCacheMap.write(cache, getFileStreamPath(filename));
                result = "SAVED";
            } catch (Exception e) {
                result = "ERROR";
            }
        }
        AudioCacheSaver.sendResult(this, "turtle.disco.onlinemusic.in.AudioCacheSaver.broadcast." + result, intent);
        // true also removes the notification.
        stopForeground(true);
    }
}
