/*
 * Robolectric tests of the row context menu's "Set as ..." and "Share" entries, the options-menu
 * share and "go to current track". start() launches the screen and records the local broadcasts of
 * SetRingtoneService in broadcasts. The outcomes of the service are then checked against that
 * list. The system grants are emulated: the write-settings grant through the AppOpsManager mode,
 * and the storage permission by answering the permission-request activity with a built result.
 * defaultSound() checks a setting by reading its content back and then the MediaStore row it
 * points to. Each menu pick drains queued work before asserting.
 */
package turtle.disco.onlinemusic.in;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions with everything up to the last dot removed, in arrival order, so successive outcomes
     * can be compared as a list.
     */
    private final List<String> broadcasts = new ArrayList<>();

    private Audio533174 start() {
        Audio533174 activity = AppHost.launch(null).get();
        IntentFilter filter = new IntentFilter("turtle.disco.onlinemusic.in.SetRingtoneService.RINGTONE_SET");
        filter.addAction("turtle.disco.onlinemusic.in.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The greedy ".*\\." removes everything up to the last dot, so
                // "...SetRingtoneService.RINGTONE_SET" becomes "RINGTONE_SET".
                broadcasts.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);
        return activity;
    }

    /** Long-presses the row and returns the titles its context menu offers. */
    private List<String> menu(Activity activity, int row) {
        AppHost.screen(activity);
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertTrue(list.getChildAt(row).performLongClick());
        // The context menu appears as a framework AlertDialog whose list holds MenuItem objects.
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /** Picks the entry of the row's context menu, as a tap in the menu would. */
    private void choose(Activity activity, int row, String title) {
        int index = menu(activity, row).indexOf(title);
        // The title is the failure message, so a missing entry is named in the report.
        assertTrue(title, index >= 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A null view is enough here; the position and id both equal the entry's index.
        dialog.getListView().performItemClick(null, index, index);
        AppHost.run();
    }

    private void confirm() {
        // The confirmation is a support-library AlertDialog, unlike the framework dialog used for
        // the context menu.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.run();
    }

    /** Answers the storage permission dialog the screen opened, as the system's dialog does. */
    private void answerStorage(Activity activity, boolean grant) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // Only the storage permission may be requested here.
        assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, names);
        if (grant) {
            // The grant is set before the result arrives, so checks made while the result is
            // handled agree with the answer.
            shadowOf(app).grantPermissions(names);
        }
        // Same extras as the system permission dialog returns: the names asked for and one result
        // per name.
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[] { grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
        AppHost.run();
    }

    /** The write-settings grant, as the system's settings screen gives or withholds it. */
    private void canWrite(boolean allowed) {
        // MODE_ERRORED withholds the write-settings grant; MODE_ALLOWED gives it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The default sound of that setting: bytes checked, then its folder, name and type flags in MediaStore. */
    private String defaultSound(String setting, byte[] bytes) throws IOException {
        String value = Settings.System.getString(app.getContentResolver(), setting);
        // A setting never written gives null, which tests use to show nothing was set.
        if (value == null) {
            return null;
        }
        Uri uri = Uri.parse(value);
        InputStream in = app.getContentResolver().openInputStream(uri);
        assertArrayEquals(bytes, in.readAllBytes());
        in.close();
        Cursor cursor = app.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Audio.Media.IS_RINGTONE,
                MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM }, null, null, null);
        assertTrue(cursor.moveToFirst());
        // Folder and file name, then the ringtone, notification and alarm flags run together, e.g.
        // "Ringtones/tone_a.wav 100".
        String sound = new File(cursor.getString(0), cursor.getString(1)) + " " + cursor.getInt(2) + cursor.getInt(3) + cursor.getInt(4);
        cursor.close();
        return sound;
    }

    private byte[] asset(String name) throws IOException {
        // Relative to the working directory, so tests must run from the module root to find the
        // bundled tones.
        return Files.readAllBytes(new File("src/main/assets/Audio533174/playlist_974066_271569_533174/" + name).toPath());
    }

    @Test
    public void bundledTrackBecomesRingtoneNotificationAndAlarmThroughPermissionFlow() throws Exception {
        // Withheld first, so choosing the ringtone leads through the confirmation and the
        // write-settings screen.
        canWrite(false);
        Audio533174 activity = start();
        byte[] toneA = asset("tone_a.wav");
        byte[] toneB = asset("tone_b.wav");

        // Ringtone: write-settings screen first, then the storage permission, both granted.
        choose(activity, 0, "Set as ringtone");
        confirm();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings screen is opened for this app's package.
        assertEquals("package:turtle.disco.onlinemusic.in", settings.getDataString());
        canWrite(true);
        // Granted before the result arrives, after which the screen moves on to request storage.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        answerStorage(activity, true);
        assertEquals("Ringtones/tone_a.wav 100", defaultSound(Settings.System.RINGTONE, toneA));
        assertEquals(Arrays.asList("RINGTONE_SET"), broadcasts);

        // Notification sound: both grants held, so the service runs at once.
        choose(activity, 0, "Set as notification sound");
        assertEquals("Notifications/tone_a.wav 010", defaultSound(Settings.System.NOTIFICATION_SOUND, toneA));

        // Alarm sound, storage refused, then the write-settings screen left without the grant: nothing set.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(activity, 1, "Set as alarm sound");
        answerStorage(activity, false);
        canWrite(false);
        choose(activity, 1, "Set as alarm sound");
        confirm();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        AppHost.run();
        assertNull(defaultSound(Settings.System.ALARM_ALERT, toneB));
        // Still only the two earlier successes, so neither alarm attempt reached the service.
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET"), broadcasts);

        // Alarm sound, granted.
        canWrite(true);
        choose(activity, 1, "Set as alarm sound");
        // Storage was denied earlier, so the screen asks again before the service runs.
        answerStorage(activity, true);
        assertEquals("Alarms/tone_b.wav 001", defaultSound(Settings.System.ALARM_ALERT, toneB));
        // Ringtone, notification and alarm each sent one broadcast.
        assertEquals(3, broadcasts.size());
    }

    @Test
    public void serviceCopiesFromLinkAndReportsMissingTrack() throws Exception {
        start();
        final byte[] body = "ID3 sound".getBytes("UTF-8");
        // Port 0 picks a free port on loopback; the item's link is built from the bound port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/music/song.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        try {
            String link = "http://127.0.0.1:" + server.getAddress().getPort() + "/music/song.mp3";
            ring(new AudioItem(link, "Song", "", AudioItem.Type.FILE), RingtoneManager.TYPE_NOTIFICATION);
            // The file name from the link is kept in the Notifications folder, and the content
            // matches the served body.
            assertEquals("Notifications/song.mp3 010", defaultSound(Settings.System.NOTIFICATION_SOUND, body));
        } finally {
            server.stop(0);
        }

        // For this item the service sends ERROR and leaves the alarm setting unwritten.
        ring(new AudioItem("missing.wav", "Missing", "", AudioItem.Type.FILE), RingtoneManager.TYPE_ALARM);
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
        assertEquals(Arrays.asList("RINGTONE_SET", "ERROR"), broadcasts);
    }

    private void ring(AudioItem item, int type) {
        // Starts the service the way the screen does: the item, the asset folder for bundled names
        // and a RingtoneManager type, then drains work.
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("turtle.disco.onlinemusic.in.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("turtle.disco.onlinemusic.in.SetRingtoneService.AUDIO_FOLDER", "Audio533174/playlist_974066_271569_533174");
        intent.putExtra("turtle.disco.onlinemusic.in.SetRingtoneService.RINGTONE_TYPE", type);
        app.startService(intent);
        AppHost.run();
    }

    @Test
    public void liveStreamNoStorageAndNoPhoneAreRefused() {
        canWrite(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio533174 activity = start();

        // Row 3 is a live stream and is refused with a toast, without starting the service.
        choose(activity, 3, "Set as notification sound");
        assertEquals("A live stream can't be set as the notification sound.", ShadowToast.getTextOfLatestToast());

        // Removed external storage makes the alarm choice fail with a toast; the empty list shows
        // the service was never started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(activity, 0, "Set as alarm sound");
        assertEquals("No external storage: unable to set the alarm sound.", ShadowToast.getTextOfLatestToast());
        assertTrue(broadcasts.isEmpty());

        assertTrue(menu(activity, 0).contains("Set as ringtone"));
        // With no phone radio the ringtone entry is dropped while the other entries stay.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        List<String> entries = menu(activity, 0);
        assertFalse(entries.contains("Set as ringtone"));
        assertTrue(entries.containsAll(Arrays.asList("Set as notification sound", "Set as alarm sound", "Share")));
    }

    @Test
    public void shareFromMenuAndContextMenuSendsText() {
        Audio533174 activity = start();

        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The options-menu share carries only the generic text.
        assertEquals("Listening to Online Music", share.getStringExtra(Intent.EXTRA_TEXT));

        choose(activity, 2, "Share");
        // An online track's share adds its link; the bundled row 0 shares only its title.
        assertEquals("Listening to Track 3 http://www.example.com/music/track3.mp3",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        choose(activity, 0, "Share");
        assertEquals("Listening to Tone A", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void gotoCurrentTrackShowsToast() {
        Audio533174 activity = start();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // Nothing has been played since launch, so the menu answers with a toast.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }
}
