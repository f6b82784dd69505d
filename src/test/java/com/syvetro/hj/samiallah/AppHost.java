package com.syvetro.hj.samiallah;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The start of the app. Robolectric stands in for Android, and this class does the host's part:
 * it launches the launcher activity through the package manager's launch intent, runs each
 * service that the app's intents name on one instance (created on its first start or bind, gone
 * once it stops itself), connects binds to those instances, gives MediaPlayer media info and runs
 * the app until it is idle. `mvn -q test -Dtest=AppHost` prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /** The length that MediaPlayer reports for every data source. */
    static final int DURATION = 125000;
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static final AtomicInteger backgroundTasks = new AtomicInteger();
    private static final List<Intent> bindIntents = new ArrayList<>();
    private static int startId;
    private static int bindsSeen;

    /**
     * Launches the app as the launcher does, in a new process (the app's static state starts
     * empty), and runs it until it is idle.
     */
    static ActivityController<Audio621236> launch() {
        Application app = RuntimeEnvironment.getApplication();
        services.clear();
        bindIntents.clear();
        bindsSeen = shadowOf(app).getBoundServiceConnections().size()
                + shadowOf(app).getUnboundServiceConnections().size();
        clearStatic(LocalBroadcastManager.class, "mInstance");
        clearStatic(AudioCacheService.class, "cacheMap");
        clearStatic(AudioService.class, "instance");
        clearStatic(Audio621236_PlaylistManager.class, "currentPlaylist");
        backgroundTasks.set(0);
        ShadowPausedAsyncTask.overrideExecutor(new ThreadPoolExecutor(0, Integer.MAX_VALUE, 1,
                TimeUnit.SECONDS, new SynchronousQueue<Runnable>()) {
            @Override
            public void execute(Runnable task) {
                backgroundTasks.incrementAndGet();
                super.execute(task);
            }

            @Override
            protected void afterExecute(Runnable task, Throwable thrown) {
                backgroundTasks.decrementAndGet();
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(DURATION, 0);
            }
        });
        bindTo(new Intent("com.syvetro.hj.samiallah.audio.action.START", null, app, AudioService.class));
        bindTo(new Intent("com.syvetro.hj.samiallah.audio.action.PLAY", null, app, AudioService.class));
        bindTo(new Intent(app, AudioCacheService.class));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<Audio621236> controller =
                Robolectric.buildActivity(Audio621236.class, launcher).setup();
        pump();
        return controller;
    }

    /** Rotates the screen: the activity is recreated with its saved state. */
    static ActivityController<Audio621236> rotate(ActivityController<Audio621236> controller) {
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        ActivityController<Audio621236> next = Robolectric.buildActivity(Audio621236.class,
                controller.getIntent()).setup(state);
        pump();
        return next;
    }

    /** Connects binds with this intent to the one instance of its service. */
    private static void bindTo(Intent intent) {
        Service service = service(intent);
        bindIntents.add(intent);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
    }

    /** The running instance of the service that the intent names, created when there is none. */
    static Service service(Intent intent) {
        ComponentName component = intent.getComponent();
        ServiceController<? extends Service> controller = services.get(component.getClassName());
        if (controller == null) {
            try {
                controller = Robolectric.buildService(
                        Class.forName(component.getClassName()).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(component.getClassName(), controller);
        }
        return controller.get();
    }

    /**
     * Runs the main looper, the services started since the last call, their worker threads and the
     * app's background tasks until nothing is left to do.
     */
    static void pump() {
        Application app = RuntimeEnvironment.getApplication();
        for (int round = 0; round < 2000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                if (isBind(started)) continue;
                service(started);
                services.get(started.getComponent().getClassName()).withIntent(started)
                        .startCommand(0, ++startId);
                continue;
            }
            boolean busy = backgroundTasks.get() > 0;
            for (ServiceController<? extends Service> controller : new ArrayList<>(services.values())) {
                Looper worker = workerLooper(controller.get());
                if (worker != null && !shadowOf(worker).isIdle()) {
                    shadowOf(worker).idle();
                    busy = true;
                }
            }
            if (busy) {
                sleep();
                continue;
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) continue;
            for (Map.Entry<String, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet())) {
                if (shadowOf(entry.getValue().get()).isStoppedBySelf()) {
                    entry.getValue().destroy();
                    services.remove(entry.getKey());
                }
            }
            return;
        }
        throw new IllegalStateException("the app did not become idle");
    }

    /**
     * Robolectric lists each bind among the started services too; Android starts nothing for a
     * bind, so an intent of a bind not yet seen is passed over.
     */
    private static boolean isBind(Intent started) {
        Application app = RuntimeEnvironment.getApplication();
        int binds = shadowOf(app).getBoundServiceConnections().size()
                + shadowOf(app).getUnboundServiceConnections().size();
        for (Intent intent : bindIntents) {
            if (bindsSeen < binds && intent.filterEquals(started)) {
                bindsSeen++;
                return true;
            }
        }
        return false;
    }

    private static void clearStatic(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Looper workerLooper(Service service) {
        if (!(service instanceof IntentService)) return null;
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** What the screen shows: the title, each track row and the controls. */
    static List<String> screen(Audio621236 activity) {
        List<String> lines = new ArrayList<>();
        lines.add("title: " + activity.getSupportActionBar().getTitle());
        RecyclerView recycler = layOut(activity);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            lines.add("row " + i + ": " + text(row, R.id.row_title) + " | " + text(row, R.id.row_description));
        }
        View play = activity.findViewById(R.id.play);
        lines.add("controls: " + text(activity.getWindow().getDecorView(), R.id.track_title) + " | "
                + text(activity.getWindow().getDecorView(), R.id.time_current) + " / "
                + text(activity.getWindow().getDecorView(), R.id.time_total) + " | "
                + (play.getVisibility() == View.VISIBLE ? "play" : "pause"));
        return lines;
    }

    /** The track list laid out on a screen tall enough for every row. */
    private static RecyclerView layOut(Audio621236 activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
        return recycler;
    }

    /** The row of the track at that position. */
    static View row(Audio621236 activity, int position) {
        return layOut(activity).getChildAt(position);
    }

    /**
     * Long-presses the row as a user does and picks its context entry of that group. The screen
     * handles it at once; the services it starts run on the next pump().
     */
    static void chooseContext(Audio621236 activity, int position, int group) {
        row(activity, position).performLongClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getGroupId() == group) {
                list.performItemClick(null, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no context entry " + group);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void start() {
        for (String line : screen(launch().get())) {
            System.out.println(line);
        }
    }
}
