/*
 * Stands in for the Android system under Robolectric. The constructor clears static state left by
 * earlier tests and creates the two bindable services with their binders registered. Each call to
 * settle runs the main looper, delivers started intents to services created on first use, drains
 * worker loopers, and destroys IntentServices that stopped themselves, repeating until nothing is
 * left. Tests read services back through service(), and finish tears everything down in order.
 */
package com.garvevik.laughing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the Android system's part for the app under Robolectric: it creates the services the app
 * starts and delivers their intents, hands bound clients the services' binders, and runs the
 * loopers until the app is quiet.
 */
final class Host {
    /** Length of every sound, as the host's media player reports it. */
    static final int SOUND_MILLIS = 1000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, built when first needed; tests may also put or remove
     * entries directly.
     */
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    ActivityController<Audio71101> controller;
    Audio71101 activity;
    private final List<Intent> binds = new ArrayList<>();
    /**
     * Counts every delivered start, so each onStartCommand gets a fresh id.
     */
    private int startId;

    Host() {
        // Left over from an earlier test in the same sandbox.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio71101_cache.dat", null);
        Audio71101_PlaylistManager.setCurrentPlaylist(null);

        // Every sound reports SOUND_MILLIS as its length, so tests can pass time up to its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SOUND_MILLIS, 0));
        // AsyncTasks run inline on the calling thread, so their results arrive within settle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Both services are created now and their binders registered, so they exist before start
        // and a later bind reaches these instances.
        bindable(new Intent("com.garvevik.laughing.soundboard.action.START", null, app, SoundboardService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    /** Starts Audio71101 as the launcher does, and lets it settle. */
    Audio71101 start() {
        // setup drives the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(Audio71101.class).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** The list's row at the position. */
    View row(int position) {
        // Returns null past the last row, which is how rowTitles knows to stop.
        return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(position);
    }

    /** The titles the list shows. */
    List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; row(i) != null; ++i) {
            titles.add(((TextView) row(i)).getText().toString());
        }
        return titles;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        // Returns null when no controller exists, for example after finish has cleared the map.
        return (controller != null ? (T) controller.get() : null);
    }

    /** Robolectric lists a bind among the started services; a bind starts nothing. */
    private boolean isBind(Intent intent) {
        for (Intent bind : binds) {
            // filterEquals ignores extras, so a bind intent matches whatever extras it carries.
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    private void bindable(Intent intent) {
        binds.add(intent);
        Service service = controller(intent).get();
        // Any client that binds with an equal intent receives this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    private ServiceController<? extends Service> controller(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // The intent must name its component class; the first intent for a class builds and
            // creates the service, and later intents reuse it.
            ServiceController<? extends Service> controller = services.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                services.put(type, controller);
            }
            return controller;
        }
        catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper, delivers started services' intents one at a time, waits for their
     * workers, and destroys those that stopped themselves, until nothing is left to do.
     */
    void settle() {
        // The loop is capped at 1000 rounds, so work that keeps restarting fails the test instead
        // of hanging it.
        for (int round = 0; round < 1000; ++round) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                idleWorkers();
                // Workers may post back to the main looper or start services, so both are checked
                // again before returning.
                if (shadowOf(Looper.getMainLooper()).isIdle() && shadowOf(app).peekNextStartedService() == null) {
                    return;
                }
                continue;
            }
            if (isBind(intent)) {
                // Bind intents are dropped because bindable has already wired their binders.
                continue;
            }
            ServiceController<? extends Service> controller = controller(intent);
            controller.get().onStartCommand(intent, 0, ++startId);
            idleWorkers();
            // A self-stopped IntentService is destroyed and dropped from the map, so its next
            // start builds a fresh instance.
            if (controller.get() instanceof IntentService && shadowOf(controller.get()).isStoppedBySelf()) {
                controller.destroy();
                services.values().remove(controller);
            }
        }
        throw new AssertionError("the app did not settle");
    }

    private static void idleWorkers() {
        // The list is copied because idling may create loopers; the main looper and loopers of
        // ended threads are skipped.
        for (Looper looper : new ArrayList<>(ShadowLooper.getAllLoopers())) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** Lets the given time pass on the main looper, then settles. */
    void pass(long millis) {
        // Runs the main-looper work scheduled within the interval.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        settle();
    }

    /** Ends the activity and every service, so nothing reaches the next test. */
    void finish() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Settling between the two steps lets services act on the activity going away before they
        // are destroyed.
        settle();
        for (ServiceController<? extends Service> controller : new ArrayList<>(services.values())) {
            controller.destroy();
        }
        services.clear();
    }
}
