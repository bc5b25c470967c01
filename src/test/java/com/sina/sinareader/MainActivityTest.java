package com.sina.sinareader;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.sina.sinareader.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/**
 * The main screen's left menu: a guest's tap on the header signs in with Weibo.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static {
        StubServer.startShared();
    }

    @Test
    public void guestSignsInFromTheMenuHeader() {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartRun.settle();
        main.getSlidingMenu().toggle();
        main.findViewById(R.id.layout_menu_blogger_info).performClick();
        StartRun.waitUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return !SinaReaderApp.getInstance().account.isGuest && SinaReaderApp.getInstance().account.nick
                        .equals(((TextView) main.findViewById(R.id.app_user_name)).getText().toString());
            }
        });
        assertEquals("1000000001", SinaReaderApp.getInstance().account.uid);
        assertEquals(SinaReaderApp.getInstance().account.nick,
                ((TextView) main.findViewById(R.id.app_user_name)).getText().toString());
    }
}
