/*
 * Delivers the service starts the app queued on the shadow application to real service objects,
 * keeping one ServiceController per class name so repeated starts reach the same instance. pump()
 * pops one intent per round, creating the controller on first sight, and gives each start a new
 * id. When the queue is empty it calls settle(), because work run there can queue further starts;
 * it stops once nothing new appears. settle() decides which services to destroy by comparing their
 * stop id with lastStartId. bindable() uses the same controllers map and marks its class as bound,
 * so settle() never destroys it.
 */
package com.ixsario.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drains the intents recorded by startService/startForegroundService and delivers each one to a
 * single ServiceController per service class (create() once, then startCommand for each intent).
 * After delivery it waits for IntentService worker loopers to go idle, idles the main looper, and
 * destroys services that stopped themselves with their latest startId (so the next start creates
 * a fresh instance, like the platform does).
 */
public final class ServicePump {
    /**
     * Keyed by the fully qualified class name, taken from the intent's component in pump() and
     * from cls.getName() elsewhere, so both paths find the same controller.
     */
    private final Map<String, ServiceController<? extends Service>> controllers = new HashMap<>();
    /**
     * Holds the id of the most recent start of each class; settle() destroys a service that called
     * stopSelf(id) only when id equals this value.
     */
    private final Map<String, Integer> lastStartId = new HashMap<>();
    /**
     * Holds the names of classes passed to bindable(); nothing ever removes them, so these
     * services are never destroyed.
     */
    private final java.util.Set<String> bound = new java.util.HashSet<>();
    /**
     * Shared by all classes and never reset. Example: starting A, then B, then A gives ids 1, 2
     * and 3, so A's latest id is 3.
     */
    private int nextStartId = 1;

    /** Returns how many start intents were delivered. */
    public int pump() {
        Application app = RuntimeEnvironment.getApplication();
        int delivered = 0;
        // Each round either delivers one intent or settles once, so at most 100 rounds run in
        // total. pump() returns after that even if intents are still queued.
        for (int round = 0; round < 100; round++) {   // services may start other services
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                settle();
                // peek rather than take, so an intent queued during settle() is delivered by the
                // next round.
                if (shadowOf(app).peekNextStartedService() == null) break;
                continue;
            }
            // The intent must name its component, because its class name is the map key.
            String cls = intent.getComponent().getClassName();
            ServiceController<? extends Service> c = controllers.get(cls);
            if (c == null) {
                // create() runs onCreate once, with the first intent; later starts of a living
                // service only get startCommand.
                c = Robolectric.buildService(serviceClass(cls), intent).create();
                controllers.put(cls, c);
            }
            int id = nextStartId++;
            lastStartId.put(cls, id);
            // The start flags are always 0.
            c.withIntent(intent).startCommand(0, id);
            delivered++;
        }
        return delivered;
    }

    /** Wait for IntentService workers, run main-looper work, destroy self-stopped services. */
    public void settle() {
        for (ServiceController<? extends Service> c : controllers.values()) {
            Service s = c.get();
            if (s instanceof IntentService) {
                // Reads IntentService's private worker looper by reflection; idling it runs the
                // queued onHandleIntent work on that looper.
                Looper l = ReflectionHelpers.getField(s, "mServiceLooper");
                if (l != null) shadowOf(l).idle();   // blocks until onHandleIntent calls finished
            }
        }
        // Runs after the workers so that anything they posted to the main thread is handled before
        // the stop check below.
        shadowOf(Looper.getMainLooper()).idle();
        controllers.entrySet().removeIf(e -> {
            ShadowService ss = shadowOf(e.getValue().get());
            // The bound check comes first, so a class added only by bindable(), which has no entry
            // in lastStartId, never reaches the Integer unboxing. Example: starts 4 and 5 followed
            // by stopSelf(4) keep the service; stopSelf(5) or stopSelf() destroys it.
            boolean stopped = !bound.contains(e.getKey()) && ss.isStoppedBySelf()
                    && (ss.getStopSelfId() == 0 /* stopSelf() */ || ss.getStopSelfId() == lastStartId.get(e.getKey()));
            // destroy() runs onDestroy, and removeIf drops the controller, so the next start of
            // the class builds a new instance.
            if (stopped) e.getValue().destroy();
            return stopped;
        });
        // Handles work that onDestroy posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Make bindService(intent) deliver the real onBind() binder of the same instance that
     * startService intents go to. Call before app code binds; the intent must equal the app's
     * (action and component).
     */
    public <T extends Service> T bindable(Class<T> cls, Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<? extends Service> c = controllers.get(cls.getName());
        if (c == null) {
            // When the service has not been started yet, the binding intent also becomes its
            // creation intent.
            c = Robolectric.buildService(cls, intent).create();
            controllers.put(cls.getName(), c);
        }
        bound.add(cls.getName());
        // Calls onBind directly on the shared instance and registers that binder with the shadow,
        // so a later bindService with an equal intent connects to this object.
        android.os.IBinder binder = c.get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new android.content.ComponentName(app, cls), binder);
        return cls.cast(c.get());
    }

    /**
     * Returns null for a class that was never started or bound, or that settle() has destroyed.
     */
    public <T extends Service> T get(Class<T> cls) {
        ServiceController<? extends Service> c = controllers.get(cls.getName());
        return c == null ? null : cls.cast(c.get());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            // A component class that is missing fails the test at once.
            throw new AssertionError(e);
        }
    }
}
