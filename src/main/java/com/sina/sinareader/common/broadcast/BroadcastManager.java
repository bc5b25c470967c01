/*
 * Holds one LocalBroadcastManager for the process and passes register, unregister and send
 * straight to it. The first getInstance call fixes the instance and keeps only that call's
 * application context, so callers can pass any context without the singleton holding on to an
 * activity.
 */
package com.sina.sinareader.common.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * In-process broadcasts of the app: one instance per process, over the support library's
 * LocalBroadcastManager, so intents never leave the app.
 */
public final class BroadcastManager {
    private static BroadcastManager instance;

    private LocalBroadcastManager manager;

    private BroadcastManager(Context context) {
        manager = LocalBroadcastManager.getInstance(context.getApplicationContext());
    }

    public static synchronized BroadcastManager getInstance(Context context) {
        // Synchronized on the class, so two threads calling first cannot create two instances; the
        // context argument of later calls is ignored.
        if (instance == null) {
            instance = new BroadcastManager(context);
        }
        return instance;
    }

    public final void register(BroadcastReceiver receiver, IntentFilter filter) {
        manager.registerReceiver(receiver, filter);
    }

    public final void unregister(BroadcastReceiver receiver) {
        manager.unregisterReceiver(receiver);
    }

    public final void sendBroadcast(Intent intent) {
        manager.sendBroadcast(intent);
    }
}
