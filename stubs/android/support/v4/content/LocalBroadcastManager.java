/*
 * Stand-in for the support library's LocalBroadcastManager, written from this project's calls:
 * one instance per application that hands each broadcast, later and on the main thread, to every
 * receiver registered with a matching IntentFilter.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {
    private static final Object lock = new Object();
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    public static LocalBroadcastManager getInstance(Context context) {
        synchronized (lock) {
            Context app = context.getApplicationContext();
            // Unlike the support library, which keeps the first instance it creates, this stub
            // builds a new manager whenever the application context differs from the stored one,
            // so receivers registered on the old instance stop getting broadcasts sent through the
            // new one.
            if (instance == null || instance.appContext != app)
                instance = new LocalBroadcastManager(app);
            return instance;
        }
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Registration(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            registrations.removeIf(r -> r.receiver == receiver);
        }
    }

    public boolean sendBroadcast(Intent intent) {
        List<BroadcastReceiver> matched = new ArrayList<>();
        synchronized (registrations) {
            for (Registration r : registrations) {
                if (r.filter.match(appContext.getContentResolver(), intent, false, "LocalBroadcast") >= 0)
                    matched.add(r.receiver);
            }
        }
        if (matched.isEmpty())
            return false;
        mainHandler.post(() -> {
            for (BroadcastReceiver receiver : matched) {
                boolean stillRegistered;
                synchronized (registrations) {
                    stillRegistered = registrations.stream().anyMatch(r -> r.receiver == receiver);
                }
                if (stillRegistered)
                    receiver.onReceive(appContext, intent);
            }
        });
        return true;
    }
}
