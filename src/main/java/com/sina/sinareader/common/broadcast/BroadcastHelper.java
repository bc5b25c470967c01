/*
 * Sends and receives app broadcasts through a BroadcastManager fetched for the given context,
 * carrying an action string and an integer type as intent extras. Senders go through
 * sendWithBundle, which stamps the "action" and "type" extras. Receivers made by createReceiver
 * read those two keys back and pass them, with all extras, to an ActionReceiver. A receiver must
 * be registered before a send can reach it, and unregistered with the same instance.
 */
package com.sina.sinareader.common.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

public final class BroadcastHelper {
    /**
     * Set once in the constructor; register skips its work when this is null.
     */
    private BroadcastManager manager = null;

    public interface ActionReceiver {
        void onReceive(String action, int type, Bundle extras);
    }

    public BroadcastHelper(Context context) {
        this.manager = BroadcastManager.getInstance(context);
    }

    public final void register(BroadcastReceiver br, IntentFilter filter) {
        if (this.manager != null) {
            this.manager.register(br, filter);
        }
    }

    public final BroadcastReceiver createReceiver(final ActionReceiver listener) {
        return new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                if (listener != null) {
                    // The action comes from the "action" extra, not intent.getAction();
                    // sendWithBundle sets both to the same value.
                    String action = intent.getStringExtra("action");
                    // type used when the sender put none
                    int type = intent.getIntExtra("type", 1048581);
                    listener.onReceive(action, type, intent.getExtras());
                }
            }
        };
    }

    public final void send(String action, int type) {
        // With a null bundle the intent carries only the action and type extras.
        sendWithBundle(action, type, null);
    }

    public final void sendWithBundle(String action, int type, Bundle bundle) {
        Intent intent = new Intent();
        intent.setAction(action);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // Written after the caller's bundle, so these two keys override any "action" or "type"
        // entries the bundle held.
        intent.putExtra("action", action);
        intent.putExtra("type", type);
        this.manager.sendBroadcast(intent);
    }

    public final void unregister(BroadcastReceiver br) {
        this.manager.unregister(br);
    }
}
