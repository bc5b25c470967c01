/*
 * Polls a condition while stepping Robolectric's main looper, so both main-thread work posted by
 * the app and its real background threads get to finish before the tests assert.
 */
package com.sina.sinareader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Waits shared by the tests that drive the app against the stand-in web API. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Polls until done, running the main looper 20 ms at a time between tries; fails after 30 s. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        waitFor(20, done);
    }

    /** As waitFor(done), advancing the main looper's clock by idleStepMillis between tries. */
    public static void waitFor(long idleStepMillis, Callable<Boolean> done) throws Exception {
        // The deadline uses wall-clock time, not looper time, so the 30 s limit holds whatever
        // step size is passed.
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which ends the loop.
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(idleStepMillis));
            // idleFor only advances the main looper; the short real sleep gives worker threads
            // time to deliver their results.
            Thread.sleep(5);
        }
    }
}
