/*
 * Robolectric tests of crash capture. One test lets a worker thread die with an uncaught
 * exception, checks the stored crash row, then starts a session, uploads and polls the shared stub
 * server. The other calls the main thread's handler directly under a security manager that refuses
 * System.exit, then checks the crash text file. Each test resets the statistics singletons before
 * and after, so rows and sessions do not leak between tests.
 */
package app.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.StatStoreReset;
import app.report.DeviceInfo;
import app.report.LogManager;
import app.report.StatOptions;
import app.store.CrashTable;

import android.os.Looper;

import com.sina.sinareader.BaseApplication;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.stub.State;
import com.sina.sinareader.stub.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
@Config(application = CrashHandlerTest.App.class)
public class CrashHandlerTest {

    /** BaseApplication.onCreate installs CrashHandler, as in every process of the app. */
    public static class App extends BaseApplication {
    }

    /** Before Robolectric creates the app: SinaReaderApp's onCreate already calls the web API. */
    @BeforeClass
    public static void startServer() {
        StubServer.startShared();
    }

    @Before
    public void setUp() throws Exception {
        // Reset comes before init, so LogManager binds to this test's fresh Application and
        // database.
        StatStoreReset.reset();
        LogManager.init(new StatOptions(RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown() throws Exception {
        StatStoreReset.reset();
    }

    @Test
    public void uncaughtCrashIsRecordedThenUploadedAtTheNextStart() throws Exception {
        // Nothing catches this exception, so it reaches the handler installed by BaseApplication,
        // which stores it as a crash row.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("boom in worker", new ArithmeticException("root cause"));
        });
        worker.start();
        // Bounded wait for the worker, so a hung handler cannot stall the test.
        worker.join(20000);

        JSONArray crashes = CrashTable.getCrashes();
        // Exactly one row, so one uncaught exception is stored once.
        assertEquals(1, crashes.length());
        JSONObject crash = crashes.getJSONObject(0);
        // Both crash_id and date are expected to equal DeviceInfo.getDate() at assertion time.
        assertEquals(DeviceInfo.getDate(), crash.getString("crash_id"));
        assertEquals(DeviceInfo.getDate(), crash.getString("date"));
        String report = crash.getString("report");
        // The report holds app and device fields plus the exception chain, including the cause's
        // message.
        assertTrue(report.contains("versionName="));
        assertTrue(report.contains("MODEL="));
        assertTrue(report.contains("IllegalStateException: boom in worker"));
        assertTrue(report.contains("ArithmeticException: root cause"));

        // next start: SinaReaderApp starts a session, then the crash upload
        State st = StubServer.startShared().state();
        LogManager.onLaunchApp();
        new CrashUploader().upload();
        String sent = null;
        // Polls for at most 500 × 20 ms, about 10 seconds, until a body with the crash text is
        // seen and the table has emptied.
        for (int i = 0; i < 500 && (sent == null || CrashTable.getCrashes().length() > 0); i++) {
            for (String body : st.crashes()) {
                sent = body.contains("boom in worker") ? body : sent;
            }
            Thread.sleep(20);
        }
        // The uploaded report must equal the stored one verbatim, and the row must be deleted
        // after the upload.
        assertEquals(report, new JSONObject(sent).getJSONObject("body").getJSONArray("crash").getJSONObject(0).getString("report"));
        assertEquals(0, CrashTable.getCrashes().length());
    }

    @Test
    @Config(application = SinaReaderApp.class)
    public void mainThreadCrashWritesOneTextFileUnderTheCrashFolder() throws Exception {
        SinaReaderApp app = (SinaReaderApp) RuntimeEnvironment.getApplication();
        // The main looper's thread carries the handler that the app installed.
        Thread main = Looper.getMainLooper().getThread();
        // the handler ends the process once the file is written; here that exit is refused
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // The status is put in the message, so the test can check that exit was called
                // with 0.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Invoking the handler directly simulates a main-thread crash without really throwing
            // on that thread.
            main.getUncaughtExceptionHandler().uncaughtException(main, new IllegalStateException("boom on main"));
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // Removed in finally, so later tests run without the exit restriction.
            System.setSecurityManager(null);
        }
        // The crash folder is a sibling of the article body directory.
        File[] logs = new File(app.articleManager.articleBodyDir.getParentFile(), "crash").listFiles();
        // A missing folder counts as zero files, so the assertion fails instead of throwing.
        assertEquals(1, logs == null ? 0 : logs.length);
        assertTrue(logs[0].getName().endsWith(".txt"));
        assertTrue(new String(Files.readAllBytes(logs[0].toPath()), "UTF-8").contains("IllegalStateException: boom on main"));
    }
}
