// Stands in for Android's service manager where the app binds its own started service: on a device a
// service the app starts is created (onCreate, onStartCommand) on the main thread, and a bind to it,
// even with flags 0 (no BIND_AUTO_CREATE), hands the connection, on the main thread, the binder the
// service's onBind returned. Robolectric creates no service the app starts and answers every bind
// with a null binder (unless a test gave one). Here a bind to a service of this app that the app has
// started (startService, not stopped since) creates it, as Android did at the start, and hands its
// onBind binder; later binds reach the same instance until it stops. A binder a test gave
// (setComponentNameAndServiceForBindService) still wins, and every other bind is Robolectric's.
package com.prinevia.standin;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowServiceBinding extends ShadowContextImpl {

    private static final Map<ComponentName, Intent> started = new ConcurrentHashMap<>();
    private static final Map<ComponentName, ServiceController<? extends Service>> running = new ConcurrentHashMap<>();
    private static final Map<ComponentName, IBinder> binders = new ConcurrentHashMap<>();

    @Resetter
    public static void reset() {
        started.clear();
        running.clear();
        binders.clear();
    }

    @Implementation
    protected ComponentName startService(Intent service) {
        ComponentName name = super.startService(service);
        if (own(service)) {
            ServiceController<? extends Service> controller = running.get(service.getComponent());
            if (controller != null && stopped(controller)) gone(service.getComponent());
            started.put(service.getComponent(), new Intent(service));
        }
        return name;
    }

    @Implementation
    protected boolean stopService(Intent service) {
        if (own(service)) gone(service.getComponent());
        return super.stopService(service);
    }

    @Implementation
    protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
        ComponentName component = service.getComponent();
        Object given = ReflectionHelpers.callInstanceMethod(Shadow.extract(ShadowInstrumentation.getInstrumentation()),
                "getServiceConnectionDataWrapper", ReflectionHelpers.ClassParameter.from(Intent.class, service));
        if (!own(service) || !started.containsKey(component)
                || ReflectionHelpers.getField(given, "binderForBindService") != null) {
            return super.bindService(service, conn, flags);
        }
        Intent bind = new Intent(service);
        new Handler(Looper.getMainLooper()).post(() -> {
            ServiceController<? extends Service> controller = running.get(component);
            if (controller != null && stopped(controller)) {
                gone(component);
                controller = null;
            }
            Intent start = started.get(component);
            if (controller == null && start == null) return; // stopped meanwhile: Android connects no one
            if (controller == null) {
                try {
                    Service created = ReflectionHelpers.callConstructor(Class.forName(component.getClassName()).asSubclass(Service.class));
                    controller = ServiceController.of(created, start).create().startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                running.put(component, controller);
            }
            IBinder binder = binders.get(component);
            if (binder == null) {
                binder = controller.get().onBind(bind);
                binders.put(component, binder);
            }
            conn.onServiceConnected(component, binder);
        });
        return true;
    }

    private static boolean own(Intent service) {
        return service.getComponent() != null
                && service.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName());
    }

    private static boolean stopped(ServiceController<? extends Service> controller) {
        return ((ShadowService) Shadow.extract(controller.get())).isStoppedBySelf();
    }

    /** A service stopped (by itself or by stopService) is destroyed, as Android destroys it, and is no longer started. */
    private static void gone(ComponentName component) {
        ServiceController<? extends Service> controller = running.remove(component);
        binders.remove(component);
        started.remove(component);
        if (controller != null) controller.destroy();
    }
}
