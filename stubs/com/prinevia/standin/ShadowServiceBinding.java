// Stands in for Android's service manager for the app's own services. On a device
// startService/startForegroundService creates the service once (onCreate) and calls its
// onStartCommand for each start, with a new start id, on the main thread; a bind, even with flags
// 0 (no BIND_AUTO_CREATE), reaches that same instance and hands the connection, on the main
// thread, the binder its onBind returned (onBind once); a bind with flags 0 to a service not
// running waits until the service is created. stopService, or the service's stopSelf (with no
// start id or the last one), ends the started state, and the service is destroyed (onDestroy) once
// no connection bound with BIND_AUTO_CREATE holds it; connections still bound then hear
// onServiceDisconnected and onBindingDied. Robolectric only records started services, creates
// none, and answers every bind with a null binder. Here the app's own services (the component in
// its package) live this way; other binds are Robolectric's. The service side (SelfStop, the
// shadow of Service) extends ShadowVpnService so that the VPN engine's shadow (ShadowZVpnService)
// can extend it: Robolectric calls a Service method's shadow on the instance's own shadow, so a
// service with another shadow of Robolectric's (an IntentService, say) could not stop itself.
package com.prinevia.standin;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowServiceBinding extends ShadowContextImpl {

    /** One of the app's services: the instance once created (main thread), its start state and its connections. */
    private static final class Record {
        final Map<ServiceConnection, Integer> connections = new ConcurrentHashMap<>(); // their bind flags
        final Set<ServiceConnection> connected = ConcurrentHashMap.newKeySet();
        Service service;
        IBinder binder;
        boolean bound;
        boolean started;
        int lastStartId;
    }

    /** The app's services, kept on the application's own context (so they go with it). */
    private final Map<ComponentName, Record> services = new ConcurrentHashMap<>();
    /** Connections whose service was destroyed while they were bound: unbinding them is all that is left. */
    private final Set<ServiceConnection> dead = ConcurrentHashMap.newKeySet();

    private static ShadowServiceBinding app() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getBaseContext());
    }

    private static Map<ComponentName, Record> services() {
        return app().services;
    }

    @Implementation
    protected ComponentName startService(Intent service) {
        return start(super.startService(service), service);
    }

    @Implementation
    protected ComponentName startForegroundService(Intent service) {
        return start(super.startForegroundService(service), service);
    }

    private static ComponentName start(ComponentName name, Intent service) {
        if (own(service)) {
            ComponentName component = service.getComponent();
            Intent start = new Intent(service);
            main(() -> {
                Record record = services().computeIfAbsent(component, c -> new Record());
                if (record.service == null) create(component, record, start);
                record.started = true;
                record.service.onStartCommand(start, 0, ++record.lastStartId);
            });
        }
        return name;
    }

    @Implementation
    protected boolean stopService(Intent service) {
        if (own(service)) stopped(service.getComponent(), null, -1);
        return super.stopService(service);
    }

    @Implementation
    protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
        if (!own(service)) return super.bindService(service, conn, flags);
        ComponentName component = service.getComponent();
        Record record = services().computeIfAbsent(component, c -> new Record());
        record.connections.put(conn, flags);
        Intent bind = new Intent(service);
        main(() -> {
            if (record.service == null && (flags & Context.BIND_AUTO_CREATE) != 0) create(component, record, bind);
            else if (record.service != null) connect(component, record, conn, bind);
        });
        return true;
    }

    @Implementation
    protected void unbindService(ServiceConnection conn) {
        for (Map.Entry<ComponentName, Record> entry : services().entrySet()) {
            if (entry.getValue().connections.remove(conn) != null) {
                entry.getValue().connected.remove(conn);
                main(() -> endIfUnneeded(entry.getKey(), entry.getValue()));
                return;
            }
        }
        if (!app().dead.remove(conn)) super.unbindService(conn);
    }

    /** Creates the service and connects the connections that waited for it. */
    private static void create(ComponentName component, Record record, Intent intent) {
        try {
            Service created = ReflectionHelpers.callConstructor(Class.forName(component.getClassName()).asSubclass(Service.class));
            ServiceController.of(created, intent); // attached to the app, as Android does before onCreate
            created.onCreate();
            record.service = created;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        for (ServiceConnection conn : new ArrayList<>(record.connections.keySet())) {
            connect(component, record, conn, intent);
        }
    }

    private static void connect(ComponentName component, Record record, ServiceConnection conn, Intent bind) {
        if (!record.connections.containsKey(conn) || !record.connected.add(conn)) return;
        if (!record.bound) {
            record.binder = record.service.onBind(bind);
            record.bound = true;
        }
        if (record.binder != null) conn.onServiceConnected(component, record.binder);
        else conn.onNullBinding(component);
    }

    /** The service (this instance, if given) is no longer started, if startId is -1 or its last start id. */
    private static void stopped(ComponentName component, Service service, int startId) {
        main(() -> {
            Record record = services().get(component);
            if (record == null || record.service == null || service != null && record.service != service
                    || startId >= 0 && startId != record.lastStartId) return;
            record.started = false;
            endIfUnneeded(component, record);
        });
    }

    private static void endIfUnneeded(ComponentName component, Record record) {
        if (record.service == null || record.started || record.connections.values().stream()
                .anyMatch(flags -> (flags & Context.BIND_AUTO_CREATE) != 0)) return;
        services().remove(component, record);
        record.service.onDestroy();
        record.service = null;
        for (ServiceConnection conn : record.connections.keySet()) {
            if (record.connected.contains(conn)) conn.onServiceDisconnected(component);
            conn.onBindingDied(component);
            app().dead.add(conn);
        }
    }

    private static boolean own(Intent service) {
        return service.getComponent() != null
                && service.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName());
    }

    private static void main(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** The service's side: stopSelf, as Android's service manager hears it. */
    @Implements(Service.class)
    public static class SelfStop extends ShadowVpnService {
        @RealObject
        private Service self;

        @Implementation
        @Override
        protected void stopSelf() {
            super.stopSelf();
            stopped(new ComponentName(self, self.getClass()), self, -1);
        }

        @Implementation
        @Override
        protected void stopSelf(int startId) {
            super.stopSelf(startId);
            stopped(new ComponentName(self, self.getClass()), self, startId);
        }
    }
}
