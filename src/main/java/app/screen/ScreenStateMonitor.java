/*
 * Tells a ScreenListener whether the screen is on. start() registers a receiver for screen-on and
 * screen-off broadcasts, reports the current state once through PowerManager.isScreenOn() called
 * by reflection, and from then on forwards each broadcast. stop() unregisters that receiver, so it
 * must follow start(), because Android throws for a receiver that was never registered.
 */
package app.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import java.lang.reflect.Method;

public final class ScreenStateMonitor
{
    /**
     * The field is static, so every constructor call looks it up again and all instances share it.
     * It stays null when the lookup fails.
     */
    private static Method screenOnMethod = null;
    private Context context = null;
    private ScreenReceiver receiver = null;
    private ScreenListener listener = null;


    public ScreenStateMonitor(Context context)
    {
        this.context = context;
        receiver = new ScreenReceiver();

        try
        {
            screenOnMethod = PowerManager.class.getMethod("isScreenOn");
        }
        catch (NoSuchMethodException e)
        {
        }
    }


    public final void start(ScreenListener listener)
    {
        this.listener = listener;

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(receiver, filter);

        final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // When the reflective call fails, the screen is reported as off.
        if (isScreenOn(powerManager))
        {
            if (this.listener != null)
            {
                this.listener.onScreenOn();
            }
        }
        else
        {
            if (this.listener != null)
            {
                this.listener.onScreenOff();
            }
        }
    }


    public final void stop()
    {
        context.unregisterReceiver(receiver);
    }


    private static boolean isScreenOn(PowerManager powerManager)
    {
        boolean isOn = false;

        try
        {
            // A null screenOnMethod throws here and is caught as well, so the result stays false.
            isOn = (Boolean) screenOnMethod.invoke(powerManager);
        }
        catch (Exception e)
        {
        }

        return isOn;
    }


    private final class ScreenReceiver extends BroadcastReceiver
    {
        private String action = null;


        @Override
        public final void onReceive(Context context, Intent intent)
        {
            action = intent.getAction();

            if (Intent.ACTION_SCREEN_ON.equals(action))
            {
                listener.onScreenOn();
            }
            else if (Intent.ACTION_SCREEN_OFF.equals(action))
            {
                listener.onScreenOff();
            }
        }
    }

    public interface ScreenListener
    {
        void onScreenOn();
        void onScreenOff();
    }
}
