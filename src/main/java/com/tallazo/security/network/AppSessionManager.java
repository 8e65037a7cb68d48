/*
 * Watches the default network and sends MSG_SESSION_EVENT to every registered handler when its
 * state changes. Each getInstance call adds an owner-tagged instance to a shared list, and all
 * instances share one system network callback, registered by the first call and unregistered when
 * removeListener empties the list. Callbacks are posted to the main thread, where update re-reads
 * the state and notifies on change only. The list and every handler list are guarded by the class
 * lock.
 */
package com.tallazo.security.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the network and tells the registered handlers about every change with a message of
 * what = {@link #MSG_SESSION_EVENT}; the new state is then in {@link #sessionEvent}.
 * Each screen gets its own instance from getInstance and removes its handlers with
 * removeListener when it goes away.
 */
public class AppSessionManager {
    public static final int MSG_SESSION_EVENT = 54784;
    /** No network. */
    public static final int EVENT_DISCONNECTED = 0;
    /** A metered network (mobile data). */
    public static final int EVENT_PARTIAL_ACCESS = 1;
    /** An unmetered network (Wi-Fi, Ethernet). */
    public static final int EVENT_FULL_ACCESS = 2;

    /** The latest network state, one of the EVENT_ codes. */
    public static int sessionEvent = EVENT_FULL_ACCESS;

    /**
     * Shared by all instances and read by update; changed only under the class lock.
     */
    private static final List<AppSessionManager> instances = new ArrayList<>();
    private static ConnectivityManager connectivity = null;
    private static ConnectivityManager.NetworkCallback networkCallback = null;

    private final Object owner;
    private final List<Handler> handlers = new ArrayList<>();

    private AppSessionManager(Object owner) {
        this.owner = owner;
    }

    /**
     * @param context The screen that registers handlers; removeListener takes the same object
     */
    public static synchronized AppSessionManager getInstance(Context context) {
        // Every call makes a new instance, even for an owner that already has one.
        AppSessionManager manager = new AppSessionManager(context);
        instances.add(manager);
        // The application context is used so the system callback does not hold the screen.
        startMonitoring(context.getApplicationContext());
        return manager;
    }

    public void addListener(Handler handler) {
        synchronized (AppSessionManager.class) {
            handlers.add(handler);
        }
    }

    /**
     * Removes the handlers that the given owner registered.
     */
    public void removeListener(Object removedOwner) {
        synchronized (AppSessionManager.class) {
            for (int i = instances.size() - 1; i >= 0; i--) {
                AppSessionManager manager = instances.get(i);
                // Owners are compared by identity, and every instance of that owner goes, not only
                // the one this is called on.
                if (manager.owner == removedOwner) {
                    manager.handlers.clear();
                    instances.remove(i);
                }
            }
            if (instances.isEmpty()) {
                // With the last owner gone the callback is unregistered; the next getInstance
                // registers a new one.
                stopMonitoring();
            }
        }
    }

    public static boolean isConnected() {
        return sessionEvent != EVENT_DISCONNECTED;
    }

    public static boolean isNetworkDisconnected() {
        return sessionEvent == EVENT_DISCONNECTED;
    }

    public static boolean isFullAccess() {
        return sessionEvent == EVENT_FULL_ACCESS;
    }

    public static boolean isPartialAccess() {
        return sessionEvent == EVENT_PARTIAL_ACCESS;
    }

    private static void startMonitoring(Context appContext) {
        // A callback already exists, so the earlier registration and state stay in place.
        if (networkCallback != null) {
            return;
        }
        connectivity = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return;
        }
        // The state is read once at registration, so the static queries are valid before the first
        // callback; before that they report full access.
        sessionEvent = readState();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Both callbacks only post update to the main looper, so state reads and handler
                // messages happen there.
                mainHandler.post(AppSessionManager::update);
            }

            @Override
            public void onLost(Network network) {
                mainHandler.post(AppSessionManager::update);
            }
        };
        // From API 24 the default network is followed; older versions get callbacks for any
        // network.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivity.registerDefaultNetworkCallback(networkCallback);
        } else {
            connectivity.registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);
        }
    }

    private static void stopMonitoring() {
        if (connectivity != null && networkCallback != null) {
            connectivity.unregisterNetworkCallback(networkCallback);
        }
        // Reset even when nothing was registered, so the next startMonitoring registers again.
        networkCallback = null;
    }

    @SuppressWarnings("deprecation")
    private static int readState() {
        NetworkInfo info = (connectivity == null) ? null : connectivity.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return EVENT_DISCONNECTED;
        }
        // A connected metered network, such as mobile data, counts as partial access.
        return connectivity.isActiveNetworkMetered() ? EVENT_PARTIAL_ACCESS : EVENT_FULL_ACCESS;
    }

    /**
     * Reads the network state again and tells every handler when it changed.
     */
    public static void update() {
        int state = readState();
        // Repeated callbacks that leave the state unchanged send nothing.
        if (state == sessionEvent) {
            return;
        }
        sessionEvent = state;
        // Handlers are copied under the lock and messaged outside it, so a handler can add or
        // remove listeners without deadlock.
        List<Handler> targets = new ArrayList<>();
        synchronized (AppSessionManager.class) {
            for (AppSessionManager manager : instances) {
                targets.addAll(manager.handlers);
            }
        }
        for (Handler handler : targets) {
            // The message carries no data; receivers read sessionEvent for the new state.
            handler.sendEmptyMessage(MSG_SESSION_EVENT);
        }
    }
}
