/*
 * Process-wide singleton that posts toasts to the main thread; init must supply a Context before
 * anything shows.
 */
package com.sina.sinavideo.util.toast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 在主线程弹出短提示。由 init 交给应用 Context。
 */
public final class ToastHelper {

    /**
     * Created lazily; the synchronized getter keeps threads from making two instances.
     */
    private static ToastHelper instance;

    private Context context;

    /**
     * Bound to the main looper, so show can be called from any thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized ToastHelper getInstance() {
        if (instance == null) {
            instance = new ToastHelper();
        }
        return instance;
    }

    public void init(Context context) {
        // Keeps the application context, so no Activity is retained by the singleton.
        this.context = context.getApplicationContext();
    }

    public void show(final String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the Runnable runs; a toast posted before init is dropped silently.
                if (context != null) {
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
