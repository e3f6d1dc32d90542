/*
 * Services live in one map of controllers keyed by class name, created lazily by controller(), so
 * bind, service and deliverStartedServices all reach the same instance. deliverStartedServices
 * drains the started intents, gives each one a fresh start id and records the latest id per
 * service; destroyStoppedServices compares a service's stop ids against that record. runUntil
 * repeats delivery, main-looper time and a short sleep until its condition holds.
 */
package com.mivorio.dev245803.app667242;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the app under Robolectric, which only records startService and bindService:
 * each started intent goes to the real service (an IntentService's work runs on its own thread),
 * bound services are created once and their real binders answer bindService, a started service
 * that nothing binds is destroyed once it has stopped itself (the next start makes a new one),
 * MediaPlayer gets media info for any data source, and external storage is mounted.
 */
public final class ServiceHost {

    private static final String PACKAGE = "com.mivorio.dev245803.app667242.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A destroyed service's entry is removed, so the next start builds a new instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Services named here are never destroyed by destroyStoppedServices.
     */
    private final Set<String> bound = new HashSet<>();
    /** The latest start id each started service was given. */
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    /**
     * One counter for the whole host, so start ids rise across all services, the first delivered
     * intent getting 1.
     */
    private int startId;

    public ServiceHost() {
        // Every data source reports a 60000 ms duration and no preparation delay, so any uri can
        // be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The cache first: the audio service binds it when it is created.
        bind(AudioCacheService.class, PACKAGE + "AudioCache.action.",
                "START", "DOWNLOAD", "DELETE", "SAVE_CACHE", "LOAD_CACHE", "SET_ITEM");
        bind(AudioService.class, PACKAGE + "audio.action.", "START", "PLAY", "PAUSE", "STOP");
    }

    /** Creates the service and hands its binder to every bindService of it with one of the actions. */
    public <T extends Service> T bind(Class<T> type, String actionPrefix, String... actions) {
        ServiceController<? extends Service> controller = controller(type, new Intent(app, type));
        bound.add(type.getName());
        ComponentName name = new ComponentName(app, type);
        // The binder is taken once and shared by every intent registered below, so all clients
        // reach one instance.
        IBinder binder = controller.get().onBind(new Intent(app, type));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), name, binder);
        for (String action : actions) {
            // Each action intent carries the full action name, the prefix plus a suffix such as
            // "PLAY", and targets the same class.
            Intent intent = new Intent(actionPrefix + action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
        }
        return type.cast(controller.get());
    }

    /** The running instance of a service, created on first use. */
    public <T extends Service> T service(Class<T> type) {
        return type.cast(controller(type, new Intent(app, type)).get());
    }

    /** Hands every intent started so far to its service; returns how many there were. */
    public int deliverStartedServices() {
        // Services that stopped themselves since the last call are cleared first, so a new intent
        // for one of them creates a fresh instance.
        destroyStoppedServices();
        int count = 0;
        Intent intent;
        // getNextStartedService removes the intent it returns, so the loop drains the queue and
        // delivers each intent once.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                controller(type, intent).withIntent(intent).startCommand(0, ++startId);
                // The id is recorded after startCommand, so the stop check compares against the
                // intent that was just delivered.
                lastStartIds.put(type.getName(), startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            count++;
            // The check after each delivery destroys a service that stopped during this intent
            // before the next intent would reuse it.
            destroyStoppedServices();
        }
        return count;
    }

    /**
     * Destroys and forgets each started service that nothing binds and that has stopped itself:
     * by stopSelf(), or by stopSelf(id) or stopSelfResult(id) with the latest start id it was
     * given. An IntentService that stops itself with an older id still has intents queued.
     */
    private void destroyStoppedServices() {
        Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = services.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ServiceController<? extends Service>> entry = it.next();
            ShadowService service = shadowOf(entry.getValue().get());
            Integer latest = lastStartIds.get(entry.getKey());
            // A service never started through delivery has no latest id and is kept.
            if (bound.contains(entry.getKey()) || latest == null || !service.isStoppedBySelf()) {
                continue;
            }
            boolean plainStop = service.getStopSelfId() == 0 && service.getStopSelfResultId() == 0;
            // For example, after start ids 3 and 4, stopSelf(3) keeps the service, while
            // stopSelf(4) destroys it.
            if (plainStop || service.getStopSelfId() == latest || service.getStopSelfResultId() == latest) {
                entry.getValue().destroy();
                it.remove();
                // The id is dropped as well, so a later instance is judged only by its own starts.
                lastStartIds.remove(entry.getKey());
            }
        }
    }

    /**
     * Runs the main looper, the clock and the started services until done says so or the time is
     * up; returns whether done.
     */
    public boolean runUntil(BooleanSupplier done, long timeoutMillis) {
        // The wall-clock deadline is independent of the Robolectric clock advanced below.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            deliverStartedServices();
            // This advances the paused main looper 10 ms and runs whatever is due, including
            // posted callbacks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean()) {
                return true;
            }
            // done is checked before the deadline, so a condition met on the last round still
            // counts.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // The real sleep lets background threads, such as an IntentService worker, make
                // progress.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and reports not done.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    private ServiceController<? extends Service> controller(Class<? extends Service> type, Intent intent) {
        // The intent is used only when the service is first built.
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type, intent).create();
            services.put(type.getName(), controller);
        }
        return controller;
    }

    static String className(String simpleName) {
        return PACKAGE + simpleName;
    }
}
