/*
 * Sets up the Android side of each test and runs it until there is no more work to do. The
 * constructor clears the local broadcast singleton, sends AsyncTask work to a single worker
 * thread, and builds and registers the two bound services, so a Host must exist before launch() is
 * called. settle() drains, in this order, the main looper, the queued startService intents, the
 * other live loopers and the queued tasks, and it stops once two passes in a row find no work. The
 * running and lastStartIds maps let reapStopped() destroy a started service after it stops itself
 * for its latest start.
 */
package com.mivorio.ringtonegamehago;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Does Android's part for the app under Robolectric: launches the manifest's launcher activity,
 * creates the services the screen binds, hands every started service intent to the real service
 * class (one instance while it runs, destroyed when it stops itself), and runs the main looper,
 * the services' worker threads and the AsyncTasks until nothing is left to do. Every media
 * file "plays" for two seconds.
 */
final class Host {
    /**
     * Duration in milliseconds that every source reports, until a test installs its own media info
     * provider.
     */
    static final int TRACK_MILLIS = 2000;

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioCacheService> cache;
    final ServiceController<AudioService> audio;
    /**
     * Live services keyed by fully qualified class name. start() reuses an entry, so repeated
     * intents reach one instance. Only reapStopped() removes entries.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Latest start id given to each service, by class name. It is compared with the id the service
     * passed when it stopped itself.
     */
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    /**
     * A single thread, so task bodies run one after another in the order they were submitted.
     */
    private final ExecutorService taskThread = Executors.newSingleThreadExecutor();
    /**
     * Futures of submitted tasks. Access is synchronized on the list because the executor override
     * and awaitTasks() may run on different threads.
     */
    private final List<Future<?>> tasks = new ArrayList<>();
    /**
     * Shared by all services, so the ids given to onStartCommand are 1, 2, 3 and so on across
     * every service.
     */
    private int startId;

    Host() {
        // The support library's LocalBroadcastManager outlives a test: screens and services of
        // earlier tests would hear this one's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Each AsyncTask is submitted to the worker thread and its future is recorded, so settle()
        // can wait for it and then run whatever it posted back.
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            synchronized (tasks) {
                tasks.add(taskThread.submit(command));
            }
        });
        // The second argument is the preparation delay, zero here, so preparing completes without
        // the clock advancing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // The cache service's binder is registered for the exact intent the screen binds with, so
        // that bind gets this instance.
        cache = Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.ringtonegamehago.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
        running.put(AudioCacheService.class.getName(), cache);
        // AudioService is registered by component only, so any bind to that component receives
        // this instance's binder.
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.get().onBind(null));
        // Listing both bound services as running makes later startService intents for their
        // classes reach these instances rather than build new ones.
        running.put(AudioService.class.getName(), audio);
    }

    /** Starts the launcher activity the way the launcher does, and lets it settle. */
    @SuppressWarnings("unchecked")
    ActivityController<Audio421148> launch() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first MAIN/LAUNCHER activity in this package. get(0) throws if there is none.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<Audio421148> cls = (Class<Audio421148>) Class.forName(info.activityInfo.name);
        main.setClassName(app, info.activityInfo.name);
        // setup() creates, starts, resumes and shows the activity, and settle() then runs the work
        // those steps queued.
        ActivityController<Audio421148> controller = Robolectric.buildActivity(cls, main).setup();
        settle();
        return controller;
    }

    /** Runs everything that is due until a whole pass finds nothing more to do. */
    void settle() {
        // A step late in a pass can queue work for a step that already ran, so one quiet pass is
        // not enough; the loop ends after two in a row.
        int quietPasses = 0;
        while (quietPasses < 2) {
            boolean busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // Each intent recorded by startService is delivered in order, and every delivery
            // counts as work.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                start(intent);
                busy = true;
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // The main looper was idled above; other loopers are idled only while their thread
                // is alive.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    // Idleness is read before idle() runs, because idle() empties the queue.
                    busy |= !shadowOf(looper).isIdle();
                    shadowOf(looper).idle();
                }
            }
            // Counts as work if any task ran, including tasks queued by other tasks.
            busy |= awaitTasks();
            // Reaping comes after the other work, so a service that stopped itself during this
            // pass is destroyed in the same pass.
            reapStopped();
            // Tasks and service threads may have posted to the main looper after it was idled at
            // the top of the pass.
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
            quietPasses = busy ? 0 : quietPasses + 1;
        }
    }

    /** Lets the given time pass on the main looper, settling after each step. */
    void advance(long millis) {
        // Moves in 100 ms steps, so the total rounds up: advance(250) runs three steps, 300 ms.
        for (long done = 0; done < millis; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            settle();
        }
    }

    private void start(Intent intent) {
        // The intent must name an explicit component, because its class name keys both maps.
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            try {
                // A service that is not running is built with this intent and created once.
                // asSubclass throws if the class is not a Service.
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            running.put(name, controller);
        }
        startId++;
        lastStartIds.put(name, startId);
        // Each call gets a fresh id; for example, the third intent delivered to any service
        // receives 3.
        controller.get().onStartCommand(intent, 0, startId);
    }

    /**
     * Takes futures from the front one at a time and releases the lock before waiting, so a
     * running task can queue more. Returns whether any task ran.
     */
    private boolean awaitTasks() {
        boolean ran = false;
        while (true) {
            Future<?> next;
            synchronized (tasks) {
                if (tasks.isEmpty()) {
                    return ran;
                }
                next = tasks.remove(0);
            }
            try {
                next.get();
            } catch (Exception e) {
                // A task's failure is rethrown here so that it fails the test.
                throw new IllegalStateException(e);
            }
            ran = true;
        }
    }

    private void reapStopped() {
        // Iterates over a copy of the keys because entries are removed inside the loop.
        for (String name : new ArrayList<>(running.keySet())) {
            ServiceController<? extends Service> controller = running.get(name);
            // The bound services stay for the lifetime of the Host.
            if (controller == cache || controller == audio) {
                continue;
            }
            int stopId = shadowOf(controller.get()).getStopSelfId();
            // A stop id of 0 stops the service unconditionally, while any other id must equal the
            // latest start. For example, after starts 3 and 5, stopSelf(3) leaves the service
            // running.
            if (shadowOf(controller.get()).isStoppedBySelf() && (stopId == 0 || stopId == lastStartIds.get(name))) {
                controller.destroy();
                running.remove(name);
            }
        }
    }
}
