/*
 * Test helper that drains the services the app has asked to start and calls each one's
 * onStartCommand, reusing an instance already running under the same class name. For an
 * IntentService it also drains that service's worker looper and then destroys it, as the platform
 * does once the queue empties. handled records each action in order, and its size becomes the
 * start id, so ids rise 1, 2, 3 across calls.
 */
package com.alnolor.oussamaanchidsalmane;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Plays the system under Robolectric: runs each service the app starts, as Android would. */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, Service> running = new HashMap<>();
    final List<String> handled = new ArrayList<>();

    /** Runs the next started service intent; false when none is waiting. */
    boolean runNext() throws Exception {
        // Idling first delivers main-thread work already posted, which may itself start services.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return false;
        }
        String name = intent.getComponent().getClassName();
        Service service = running.get(name);
        if (service == null) {
            // Created once per class name and kept in running until destroyed.
            service = start(Class.forName(name).asSubclass(Service.class));
            running.put(name, service);
        }
        handled.add(intent.getAction());
        // The start id is the count of intents handled so far; the third intent overall gets 3,
        // whichever service it goes to.
        service.onStartCommand(intent, 0, handled.size());
        if (service instanceof IntentService) {
            // Its worker thread handles the intent; then it stops, its queue being empty.
            shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            // Destroyed and forgotten, so the next intent for this class creates a fresh instance.
            service.onDestroy();
            running.remove(name);
        }
        // Idles again so the broadcasts and posts the service made arrive before the caller
        // inspects state.
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    void runAll() throws Exception {
        while (runNext()) {
            // each service in turn, with what it starts
        }
    }

    private static <T extends Service> T start(Class<T> type) {
        ServiceController<T> controller = Robolectric.buildService(type).create();
        return controller.get();
    }
}
