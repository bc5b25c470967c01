package com.sina.sinareader.common.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.stub.StubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class StateReceiversTest {

    @BeforeClass
    public static void startServer() {
        StubServer.startShared();
    }

    @Test
    public void connectivityChangeTellsTheAppOfflineThenOnline() {
        SinaReaderApp app = (SinaReaderApp) RuntimeEnvironment.getApplication();
        List<Integer> states = new ArrayList<Integer>();
        app.getEventBus().register(app.getEventBus().createReceiver((action, type, extras) -> states.add(type)),
                new IntentFilter("net_state_change_action"));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(5, 4), states);
    }

    @Test
    public void screenOffThenOnReachesTheApp() {
        SinaReaderApp app = (SinaReaderApp) RuntimeEnvironment.getApplication();
        List<Integer> states = new ArrayList<Integer>();
        app.getEventBus().register(app.getEventBus().createReceiver((action, type, extras) -> states.add(type)),
                new IntentFilter("screen_state_change_action"));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(7, 6), states);
    }
}
