package turtle.disco.onlinemusic.in;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Plays Android's part under Robolectric: opens the launcher activity, runs the app's services when
 * the app starts or binds them, and gives the media player stand-in each data source's info as a
 * device would. Its test is the start: `mvn -q test -Dtest=AppHost` prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /** Android's own showDialog and removeDialog (removeDialog dismisses, rotation restores); set in robolectric.properties. */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * Runs Activity's own dialog code instead of the shadow's, so managed dialogs are created,
         * kept and restored as on a device.
         */
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(RealDialogs.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(RealDialogs.class, realActivity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    public interface RealDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }

    /** Length of every playable track, in milliseconds. */
    static final int TRACK_MILLIS = 5000;

    /**
     * Holds one instance per service class, shared by launch, bindable and run. Each launch clears
     * it.
     */
    static final Map<Class<?>, Service> services = new HashMap<>();
    /** Robolectric lists a bind among the started services too; these binds are not starts. */
    private static final Set<Intent.FilterComparison> bindsOnly = new HashSet<>();
    /**
     * Replaces AsyncTask's executor so run can wait until every background task has finished.
     */
    static ThreadPoolExecutor background;
    /**
     * Never reset, so each onStartCommand gets a new id, even across launches.
     */
    private static int startId;

    /** Starts the app with the launcher's intent plus the given extras, and runs what it starts. */
    static ActivityController<Audio533174> launch(Intent extras) {
        Application app = RuntimeEnvironment.getApplication();
        services.clear();
        // The support library keeps one broadcaster a process; a new app gets a new one
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Static state from an earlier test would otherwise carry into this launch.
        Audio533174_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCache("audio_cache.dat", null);
        ShadowEnvironment.setExternalStorageState("mounted");
        // Unless a test adds its own info, every data source lasts TRACK_MILLIS and prepares with
        // no delay.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
            }
        });
        // Four fixed threads with an unbounded queue. run polls its active count and its queue.
        background = new ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Binds are answered before setup below, where the activity binds its services.
        bindsOnly.add(new Intent.FilterComparison(bindable(new Intent(app, AudioCacheService.class))));
        bindsOnly.add(new Intent.FilterComparison(bindable(
                new Intent("turtle.disco.onlinemusic.in.audio.action.START", null, app, AudioService.class))));
        // PLAY can be bound but is also started for real, so it stays out of bindsOnly and reaches
        // onStartCommand.
        bindable(new Intent("turtle.disco.onlinemusic.in.audio.action.PLAY", null, app, AudioService.class));
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        // setup takes the activity from create through visible. run then delivers whatever those
        // steps started.
        ActivityController<Audio533174> controller = Robolectric.buildActivity(Audio533174.class, intent).setup();
        run();
        return controller;
    }

    /** A bind with this intent gets the service's own binder, the service created on first use. */
    static Intent bindable(Intent intent) {
        // Creating the service here, before any bind, means every bind returns this same
        // instance's binder.
        Service service = service(intent.getComponent());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
        return intent;
    }

    static Service service(ComponentName name) {
        try {
            // A class that is not a Service throws ClassCastException. A class that is not found
            // becomes IllegalStateException.
            Class<? extends Service> type = Class.forName(name.getClassName()).asSubclass(Service.class);
            Service service = services.get(type);
            if (service == null) {
                service = Robolectric.buildService(type).create().get();
                services.put(type, service);
            }
            return service;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands each started service its intents and waits for all work until nothing is left. */
    static void run() {
        Application app = RuntimeEnvironment.getApplication();
        // Capped at 500 rounds, so a service that keeps posting work cannot keep the test running
        // forever.
        for (int round = 0; round < 500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Takes one started intent per round, after the main looper settles, so intents sent
            // while handling another arrive in order.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                if (!bindsOnly.contains(new Intent.FilterComparison(intent))) {
                    service(intent.getComponent()).onStartCommand(intent, 0, ++startId);
                }
                // Starting a service may post more work, so the next round begins before any idle
                // check.
                continue;
            }
            // Set when background work was seen this round. Another round is then needed to
            // deliver what that work posted.
            boolean busy = false;
            for (Service service : services.values()) {
                if (service instanceof IntentService) {
                    // waits for the intent in hand too, which isIdle() would not
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                }
            }
            while (background.getActiveCount() > 0 || !background.getQueue().isEmpty()) {
                busy = true;
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    // An interrupt ends run early, skipping the idle check.
                    return;
                }
            }
            // Finishes only after a round with no background work, an idle main looper and no
            // pending start.
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle() && shadowOf(app).peekNextStartedService() == null) {
                return;
            }
        }
    }

    /** Lets the given time pass on the main thread (the media player's clock), then runs what follows. */
    static void pass(long millis) {
        // Advances the paused main looper's clock, firing delayed posts such as playback progress
        // in time order.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        run();
    }

    /** What the screen shows: the bar's title, the rows and the music controls. */
    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        out.append("title: ").append(((AppCompatActivity) activity).getSupportActionBar().getTitle()).append('\n');
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Lays the list out at a fixed 480 by 800. Only rows that fit become children and get
        // listed.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            out.append("row ").append(i).append(": ").append(texts(list.getChildAt(i))).append('\n');
        }
        out.append("controls: ").append(texts(activity.findViewById(R.id.music_controls)));
        // Shows [pause] whenever play is not VISIBLE, whether play is gone or invisible.
        out.append(activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "[play]" : "[pause]");
        return out.append('\n').toString();
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            // Each text ends with " | ", so a row reads "Tone A | A short 440 Hz tone | ".
            return ((TextView) view).getText() + " | ";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.append(texts(group.getChildAt(i)));
            }
        }
        return out.toString();
    }

    @Test
    public void start() {
        System.out.print(screen(launch(null).get()));
    }
}
