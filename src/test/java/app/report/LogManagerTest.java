/*
 * Robolectric tests of session statistics. Each test resets the singletons, then inits LogManager
 * with app key "key1". The tests cover three cases: an event stored under the current session, an
 * activity visit written into the session's terminate row, and the posting of an earlier session's
 * rows to the stub server followed by their deletion. The upload test polls the shared stub
 * server, because sending happens off the test thread.
 */
package app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import app.StatStoreReset;
import app.store.EventTable;
import app.store.LaunchTable;
import app.store.TerminateTable;

import com.sina.sinareader.stub.State;
import com.sina.sinareader.stub.StubServer;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogManagerTest {

    @Before
    public void setUp() throws Exception {
        StatStoreReset.reset();
        StatOptions options = new StatOptions(RuntimeEnvironment.getApplication());
        options.setAppKey("key1");
        options.setChannel("615_1");
        // The app key set here must come back in the uploaded header as appkey.
        LogManager.init(options);
    }

    @After
    public void tearDown() throws Exception {
        StatStoreReset.reset();
    }

    @Test
    public void reportedEventIsStoredUnderTheCurrentSession() throws Exception {
        // Starts the session whose sessionId the rows below are checked against.
        LogManager.onLaunchApp();
        // The arguments after the two ids are read as key/value pairs, giving attributes
        // mode=way1_3 and from=push.
        StatReporter.report("READ_OpenApp", "READ_OpenApp", "mode", "way1_3", "from", "push");

        ArrayList<String> ids = new ArrayList<String>();
        // getEvents fills ids with the session id of each returned row; here one row from the
        // current session is expected.
        JSONArray events = EventTable.getEvents(ids);
        assertEquals(1, events.length());
        JSONObject event = events.getJSONObject(0);
        assertEquals("READ_OpenApp", event.getString("event_id"));
        assertEquals("way1_3", event.getJSONObject("attributes").getString("mode"));
        assertEquals("push", event.getJSONObject("attributes").getString("from"));
        assertEquals(Collections.singletonList(LogManager.getInstance().sessionId), ids);
    }

    @Test
    public void activityVisitIsRecordedInTheSessionsTerminateRow() throws Exception {
        LogManager.onLaunchApp();
        // Driving a plain Activity through setup and then pause records the visit.
        Robolectric.buildActivity(Activity.class).setup().pause();

        ArrayList<String> ids = new ArrayList<String>();
        // One launch and one terminate row are expected for the single session.
        JSONArray launches = LaunchTable.getLaunches(ids, "another");
        JSONArray terminates = TerminateTable.getTerminates(new ArrayList<String>());
        assertEquals(1, launches.length());
        assertEquals(1, terminates.length());
        String sessionId = LogManager.getInstance().sessionId;
        assertEquals(sessionId, terminates.getJSONObject(0).getString("session_id"));
        JSONArray activities = terminates.getJSONObject(0).getJSONArray("activities");
        assertEquals(1, activities.length());
        // The activity is recorded by its class name.
        assertEquals("android.app.Activity", activities.getJSONObject(0).getString("name"));
    }

    @Test
    public void earlierSessionIsPostedThenDeleted() throws Exception {
        State st = StubServer.startShared().state();
        // The nanoTime suffix makes the id unique, so bodies left on the shared server by other
        // tests cannot match.
        String earlier = "earlier-" + System.nanoTime();
        LaunchTable.insertLaunch(earlier);
        EventTable.insertEvent(earlier, "READ_Related", "READ_Related", "article_id", "a1");

        // Starting a new session triggers the upload of rows from earlier sessions.
        LogManager.onLaunchApp();

        ArrayList<String> ids = new ArrayList<String>();
        String posted = null;
        // Polls for at most 500 × 20 ms, about 10 seconds, until the posted body is seen and the
        // event table has emptied.
        for (int i = 0; i < 500 && (posted == null || EventTable.getEvents(ids).length() > 0); i++) {
            for (String body : st.uploadedStats()) {
                posted = body.contains(earlier) ? body : posted;
            }
            Thread.sleep(20);
        }
        assertTrue("no stats upload for " + earlier, posted != null);
        JSONObject report = new JSONObject(posted);
        assertEquals("key1", report.getJSONObject("header").getString("appkey"));
        assertEquals(earlier, report.getJSONObject("body").getJSONArray("launch").getJSONObject(0).getString("session_id"));
        assertEquals("a1", report.getJSONObject("body").getJSONArray("events").getJSONObject(0)
                .getJSONObject("attributes").getString("article_id"));
        // The earlier session's events are deleted after posting.
        assertEquals(0, EventTable.getEvents(ids).length());
        JSONArray launches = LaunchTable.getLaunches(new ArrayList<String>(), null);
        // Only the new session's launch row remains, so the earlier launch was deleted too.
        assertEquals(1, launches.length());
        assertEquals(LogManager.getInstance().sessionId, launches.getJSONObject(0).getString("session_id"));
    }
}
