/*
 * Drives services synchronously in a Robolectric test. start() looks up or creates the one
 * controller per service class and calls onStartCommand directly. await() loops: it re-dispatches
 * services started meanwhile, idles the main looper so posted work and local broadcasts run, and
 * stops once the condition holds. last() picks the newest recorded broadcast for an action.
 */
package com.quaritec.djremixindia2020;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs services as Android would: each started intent goes to its service's one instance, and
 * local broadcasts of the given actions are recorded.
 */
final class ServiceDriver {
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Intents are appended in the order delivered; tests may clear this list to ignore earlier
     * broadcasts.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Keyed by class name, so each service class has at most one created instance until it is
     * stopped.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Pre-incremented on every start, so the first start id passed is 1.
     */
    private int startId;

    ServiceDriver(String... actions) {
        IntentFilter filter = new IntentFilter();
        // The default category is added so that broadcast intents carrying it still match this
        // filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions)
            filter.addAction(action);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            running.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    void stop(Class<? extends Service> type) {
        // The type must be running; otherwise remove returns null and destroy throws.
        running.remove(type.getName()).destroy();
    }

    /** Destroys every service, so that none is left listening to the next test's broadcasts. */
    void stopAll() {
        for (ServiceController<? extends Service> controller : running.values())
            controller.destroy();
        running.clear();
    }

    void start(Intent intent) throws ClassNotFoundException {
        // The intent needs an explicit component; its class is loaded by name and must be a
        // Service subclass.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        service(type).onStartCommand(intent, 0, ++startId);
    }

    /** Delivers started services and broadcasts until done holds, for ten seconds at most. */
    void await(BooleanSupplier done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out; broadcasts: " + broadcasts, System.currentTimeMillis() < deadline);
            Intent started;
            // Services started through the application, for example by another service, are routed
            // through start so they reach the same instances.
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
                start(started);
            // Idling the main looper runs posted work, including local broadcast delivery to the
            // recording receiver.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    Intent last(String action) {
        // Scans the whole list and keeps the last match, so the newest broadcast wins; null if
        // there is none.
        Intent found = null;
        for (Intent intent : broadcasts)
            if (action.equals(intent.getAction()))
                found = intent;
        return found;
    }
}
