/*
 * Drives the app's services in tests: it keeps one ServiceController and a running start id per
 * service class name, and turns the intents Robolectric records for startService and stopService
 * into onStartCommand or destroy calls. For an IntentService it also drains the worker looper.
 * check ties the maps to the current Robolectric application, so each test begins with no live
 * services. Tests call bind in setup, runServices or waitFor after triggering starts, and shutdown
 * in teardown.
 */
package com.pribevia.radioapp;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the app's services under Robolectric, which only records
 * startService and bindService: each recorded start runs on the live instance of its service
 * (created on the first start), an IntentService's worker handles it, and bindService calls for a
 * bound class get that instance's binder.
 */
final class AndroidHost {
    /**
     * Keyed by class name, because recorded intents identify their service only through the
     * component's class name.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The last start id each service got; controller() resets it to 0, so the first start gets 1.
     */
    private static final Map<String, Integer> startIds = new HashMap<>();
    /**
     * The application that check last saw; a different one means a new test has begun.
     */
    private static Application application;

    private AndroidHost() {
    }

    /** Creates the service now; later bindService calls connect to its binder. */
    static <T extends Service> T bind(Class<T> serviceClass) {
        // controller() registers the controller in services, so later starts reach this same
        // instance instead of creating another.
        T service = serviceClass.cast(controller(serviceClass.getName()).create().get());
        ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), serviceClass);
        // The binder comes from calling onBind directly; Robolectric then hands it to every
        // bindService call that names this component.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(name,
                service.onBind(new Intent(RuntimeEnvironment.getApplication(), serviceClass)));
        return service;
    }

    /**
     * The live instance, or null when none runs in this test's application, for example after it
     * stopped itself or was never started.
     */
    static <T extends Service> T service(Class<T> serviceClass) {
        check();
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        return controller == null ? null : serviceClass.cast(controller.get());
    }

    /** Runs the recorded starts and stops until none are left, idling the main looper between. */
    static void runServices() {
        check();
        ShadowApplication shadowApplication = shadowOf(RuntimeEnvironment.getApplication());
        // Idling first delivers main-thread work queued before the call, which may itself start
        // services.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Services started while one intent is handled are recorded too, so the loop picks them up
        // until both queues are empty.
        while ((intent = nextIntent(shadowApplication)) != null) {
            String className = intent.getComponent().getClassName();
            // nextIntent marks stop requests; destroying a class with no live controller does
            // nothing.
            if (intent.getBooleanExtra(STOP, false)) {
                destroy(className);
                continue;
            }
            ServiceController<? extends Service> controller = services.get(className);
            if (controller == null) {
                // The first start creates the service, as Android would, but does not call onBind.
                controller = controller(className).create();
            }
            // merge inserts 1 when the key is absent and otherwise adds 1. Example: after
            // controller() stores 0, three starts get ids 1, 2 and 3.
            int startId = startIds.merge(className, 1, Integer::sum);
            controller.withIntent(intent).startCommand(0, startId);
            Service service = controller.get();
            if (service instanceof IntentService) {
                // The worker looper lives in IntentService's private field; idling it runs the
                // queued onHandleIntent before the loop goes on.
                Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(worker).idle();
                // IntentService calls stopSelf with its start id once its queue is done;
                // Robolectric records that, and the instance is destroyed here as Android would.
                if (shadowOf(service).isStoppedBySelf()) {
                    destroy(className);
                }
            }
            // Delivers main-thread work the handling posted, such as local broadcasts, before the
            // next intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs services and idles the main looper until the condition holds, for up to 10 s. */
    static void waitFor(BooleanSupplier condition) {
        // The deadline uses wall-clock time, not looper time, because downloads run on real
        // threads and sockets.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            runServices();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so a pass that ends after the timeout
            // can still succeed.
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met within 10 s");
            }
            try {
                // The short sleep lets background threads make progress between passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Destroys every live service, as the end of the app's process would, and its static state:
     * the playlist manager's playlist and LocalBroadcastManager's one instance with its receivers.
     */
    static void shutdown() {
        // Iterates over a copy because destroy removes entries from services.
        for (String className : new ArrayList<>(services.keySet())) {
            destroy(className);
        }
        Radio265249_PlaylistManager.setCurrentPlaylist(null);
        // Without this, receivers registered by the finished test would still get the next test's
        // broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * Extra that marks a recorded stopService intent, so runServices destroys the service instead
     * of starting it.
     */
    private static final String STOP = "AndroidHost.STOP";

    private static Intent nextIntent(ShadowApplication shadowApplication) {
        // Stops are taken before starts, so a stop destroys the instance first and any waiting
        // start then creates a new one; a stop with no component can't be routed by class and is
        // dropped.
        Intent stopped = shadowApplication.getNextStoppedService();
        if (stopped != null && stopped.getComponent() != null) {
            // Copies the recorded intent instead of adding the marker to it.
            return new Intent(stopped).putExtra(STOP, true);
        }
        return shadowApplication.getNextStartedService();
    }

    private static void destroy(String className) {
        // Removing the entry means a later start builds a new service through controller().
        ServiceController<? extends Service> controller = services.remove(className);
        if (controller != null) {
            controller.destroy();
        }
    }

    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> controller(String className) {
        // check runs first, so a map left by the last application is cleared before this entry
        // goes in.
        check();
        try {
            Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(className);
            ServiceController<? extends Service> controller = Robolectric.buildService(serviceClass);
            startIds.put(className, 0);
            services.put(className, controller);
            return controller;
        } catch (ClassNotFoundException e) {
            // An unknown class name fails the test instead of being skipped.
            throw new AssertionError(e);
        }
    }

    /** A new test has a new application: services of the last one are gone with its process. */
    private static void check() {
        // Each Robolectric test gets its own application, so a change of instance marks a new
        // test.
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            // The old controllers are dropped without destroy; their application is gone. startIds
            // needn't be cleared, as controller() resets each entry.
            services.clear();
        }
    }
}
