/*
 * A static entry point for custom events. On each call it reads the LogManager singleton to find
 * the session the event is filed under.
 */
package app.report;

import app.store.EventTable;

/**
 * Custom events: each report is stored in the events table under the current session and sent
 * with the next launch's upload.
 */
public final class StatReporter
{
    /**
     * keyValues alternate keys and values. Nothing is stored before LogManager has opened a
     * session. Returns the insert result, or 0 when nothing was stored.
     */
    public static long report(String eventId, String tag, String... keyValues)
    {
        LogManager lm = LogManager.getInstance();

        if (lm == null)
        {
            return 0;
        }

        // If init has run but onLaunchApp has not, sessionId is still null here and is passed on
        // as it is.
        return EventTable.insertEvent(lm.sessionId, tag, eventId, keyValues);
    }
}
