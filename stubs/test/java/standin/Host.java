/*
 * The host's part that Robolectric leaves to the caller: the services the app starts are created
 * once and given each start command, their binders are handed to bindService, services stopped
 * by a caller or by themselves are destroyed, and the main looper runs while time passes.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

public class Host {
    private static final Map<String, ServiceController<? extends Service>> SERVICES = new HashMap<>();

    /** The app's static fields that keep state for the life of the process. */
    private static final String[] PROCESS_STATE = {
            "bluetooth.BluetoothManagerImpl#sInstance",
            "bluetooth.ReflectProfileConnect#sReflectProfileConnect",
            "util.NotificationUtils#sState", "util.NotificationUtils#sBatteryState",
            "util.NotificationUtils#sw_notification_sended",
            "util.CrashAppUtils#sIsDisplayingDialog",
            "permission_grant.PermissionsManager#sInstance",
            "analytics.GaGtmHelper#sGaGtmHelper", "analytics.GoogleAnalyticsUtils#mGaGtmHelperInit",
            "activity.CameraSettingActivity#dialog_isChecked" };

    /**
     * A new process: the services of an earlier run are forgotten and the app's static state is
     * back at its defaults.
     */
    public static void reset() throws ReflectiveOperationException {
        SERVICES.clear();
        for (String name : PROCESS_STATE) {
            String[] parts = name.split("#");
            Field f = Class.forName("com.velnenor.android.hostapp.sbh56." + parts[0])
                    .getDeclaredField(parts[1]);
            f.setAccessible(true);
            Class<?> t = f.getType();
            f.set(null, t == boolean.class ? false : t == int.class ? 0 : null);
        }
        // The support library's LocalBroadcastManager keeps its receivers for the process too.
        Field local = LocalBroadcastManager.class.getDeclaredField("mInstance");
        local.setAccessible(true);
        local.set(null, null);
    }

    /** The running instance of the service, or null. */
    public static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> c = SERVICES.get(type.getName());
        return c == null ? null : type.cast(c.get());
    }

    /** Runs the app for the given time: the main looper, the services, the link threads. */
    public static void settle(long millis) throws InterruptedException {
        for (long t = 0; t <= millis; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            runServices();
            Thread.sleep(2);
        }
    }

    private static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ServiceController<? extends Service> c = controller(intent.getComponent());
            c.withIntent(intent).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> c = SERVICES.remove(intent.getComponent().getClassName());
            if (c != null)
                c.destroy();
        }
        SERVICES.values().removeIf(c -> {
            if (!shadowOf(c.get()).isStoppedBySelf())
                return false;
            c.destroy();
            return true;
        });
    }

    private static ServiceController<? extends Service> controller(ComponentName name) {
        ServiceController<? extends Service> c = SERVICES.get(name.getClassName());
        if (c == null) {
            try {
                c = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            c.create();
            SERVICES.put(name.getClassName(), c);
            IBinder binder = c.get().onBind(new Intent());
            if (binder != null)
                shadowOf(RuntimeEnvironment.getApplication())
                        .setComponentNameAndServiceForBindService(name, binder);
        }
        return c;
    }
}
