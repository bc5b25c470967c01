/*
 * Clears the private static instance fields of DatabaseHelper and LogManager through reflection,
 * so the next test builds both against its own Application.
 */
package app;

import app.report.LogManager;
import app.store.DatabaseHelper;

import java.lang.reflect.Field;

/**
 * Test support: LogManager and the statistics DatabaseHelper are process-wide singletons, while
 * each Robolectric test gets a fresh Application and files; this forgets both between tests.
 */
public final class StatStoreReset {

    public static void reset() throws Exception {
        // Reflection is needed because the field is private and static; get and set use null as
        // the instance.
        Field helper = DatabaseHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        if (helper.get(null) != null) {
            ((DatabaseHelper) helper.get(null)).close();
        }
        helper.set(null, null);
        Field manager = LogManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        // LogManager is only forgotten; the next init creates a fresh one.
        manager.set(null, null);
    }
}
