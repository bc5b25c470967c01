/*
 * Statistics run through one instance. init must come before onLaunchApp, because onLaunchApp
 * reads the instance without a null check. The launch thread, the lifecycle callbacks on the main
 * thread and StatReporter all write table rows keyed by sessionId, which onLaunchApp assigns.
 * buildHeader draws the header fields from StatOptions. post only reports success or failure, so
 * each caller decides whether its stored rows may be deleted.
 */
package app.report;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Proxy;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import app.store.ActivityTable;
import app.store.CrashTable;
import app.store.EventTable;
import app.store.LaunchTable;
import app.store.TerminateTable;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Usage statistics and crash records. init opens the store; onLaunchApp starts a session (a launch
 * row, then one activities row per visit and the session's terminate row, kept up to date on every
 * pause) and sends the earlier sessions in the background, deleting them once the post succeeds.
 * When that upload is over, lock is notified so a waiting CrashUploader sends the crashes next.
 */
public final class LogManager
{
    private static final String TAG = "LogManager";
    private static final String uploadUrl = "http://stats.example/mstat";
    /**
     * Assigned once inside the synchronized init; until then it is null, which StatReporter checks
     * for.
     */
    private static LogManager instance = null;
    /**
     * The upload thread notifies this monitor after setting sessionsSent. A waiter should test
     * sessionsSent under the monitor before waiting, so a notify that came earlier is not missed.
     */
    public final Object lock = new Object();
    /** Set (under lock) when the launch's session upload has ended, so a later waiter does not wait. */
    public boolean sessionsSent = false;
    private StatOptions options = null;
    /**
     * Package-private so StatReporter can tag events with it; a fresh random UUID per launch, and
     * null before the first onLaunchApp.
     */
    String sessionId = null;
    /**
     * Wall-clock start of the current session, passed unchanged to every terminate upsert.
     */
    private long sessionStart = 0;
    /**
     * Start of the latest resume; it is one field for all activities, so a pause uses whatever the
     * last resume wrote.
     */
    private long resumeTime = 0;


    private LogManager(StatOptions options)
    {
        this.options = options;
    }


    /**
     * Null until init has run.
     */
    public static LogManager getInstance()
    {
        return instance;
    }


    public static synchronized void init(StatOptions options)
    {
        // Only the first call creates the instance; the options passed to later calls are ignored.
        if (instance == null)
        {
            instance = new LogManager(options);
            // Opens the store once, so the tables exist before the first row is written.
            options.getDatabase();
        }
    }


    public static StatOptions getStatConfig()
    {
        // Requires init to have run: before it, instance is null and this call throws
        // NullPointerException.
        return instance.options;
    }


    /**
     * Starts a new session and uploads the sessions stored before it.
     */
    public static void onLaunchApp()
    {
        final LogManager lm = instance;

        // Rows stored under earlier ids become the sessions that uploadSessions sends; this id
        // marks the rows to hold back.
        lm.sessionId = UUID.randomUUID().toString();
        lm.sessionStart = System.currentTimeMillis();
        // The launch row is written before the upload thread starts, so uploadSessions sees it and
        // drops the current id from its list.
        LaunchTable.insertLaunch(lm.sessionId);

        // The cast holds because StatOptions keeps getApplicationContext(), which on Android is
        // the Application object.
        Application app = (Application) lm.options.getContext();
        app.registerActivityLifecycleCallbacks(lm.new SessionCallbacks());

        // post blocks for up to 20 s to connect plus 30 s per read, so the upload runs on its own
        // thread.
        new Thread("LogManager upload")
        {
            @Override
            public final void run()
            {
                try
                {
                    lm.uploadSessions();
                }
                finally
                {
                    // Because this sits in finally, waiters on lock are woken whether the upload
                    // succeeded, had nothing to send, or threw.
                    synchronized (lm.lock)
                    {
                        lm.sessionsSent = true;
                        lm.lock.notifyAll();
                    }
                }
            }
        }.start();
    }


    /**
     * Stores a crash report; datetime is "date time". Returns the insert result (> 0 when stored).
     */
    public final long recordMetric(String crashId, String datetime, String report)
    {
        String date = datetime;
        String time = null;
        // A value in getDateTime's form splits at its first space into a date part and a time
        // part. With no space, or a null value, the whole value is the date and time stays null.
        int space = datetime == null ? -1 : datetime.indexOf(' ');

        if (space >= 0)
        {
            date = datetime.substring(0, space);
            time = datetime.substring(space + 1);
        }

        return CrashTable.insertCrash(crashId, date, time, report);
    }


    /**
     * The header of every report: app key, from, wm, channel, app and device description.
     */
    public final JSONObject buildHeader()
    {
        JSONObject header = new JSONObject();

        try
        {
            // Unset options are null, and JSONObject.put with a null value removes the key, so
            // such fields are left out of the header rather than sent as null.
            header.put("appkey", options.getAppKey());
            header.put("from", options.getFrom());
            header.put("wm", options.getWm());
            header.put("channel", options.getChannel());
            header.put("package", options.getContext().getPackageName());

            try
            {
                // If the package cannot be found, only app_version is left out; the other fields
                // are still written.
                PackageInfo info = options.getContext().getPackageManager()
                        .getPackageInfo(options.getContext().getPackageName(), 0);
                header.put("app_version", info.versionName);
            }
            catch (PackageManager.NameNotFoundException e)
            {
            }

            header.put("os", "android");
            header.put("os_version", Build.VERSION.RELEASE);
            header.put("device_model", Build.MODEL);
        }
        catch (JSONException e)
        {
        }

        return header;
    }


    /**
     * POSTs json to url through the system's proxy setting. True when the server answers 200;
     * a null json or any failure gives false.
     */
    public static boolean post(String json, String url)
    {
        if (json == null)
        {
            return false;
        }

        // post is static, so instance may still be null here; debug logging is then skipped.
        if (instance != null && instance.options.isDebugEnabled())
        {
            Log.d(TAG, "post " + url + " : " + json);
        }

        HttpURLConnection connection = null;

        try
        {
            String proxyHost = Proxy.getDefaultHost();
            int proxyPort = Proxy.getDefaultPort();

            // The system proxy is used only when both a host and a positive port are set;
            // otherwise the connection is direct.
            if (!TextUtils.isEmpty(proxyHost) && proxyPort > 0)
            {
                connection = (HttpURLConnection) new URL(url).openConnection(new java.net.Proxy(java.net.Proxy.Type.HTTP,
                        new InetSocketAddress(proxyHost, proxyPort)));
            }
            else
            {
                connection = (HttpURLConnection) new URL(url).openConnection();
            }

            // Both timeouts are in milliseconds: 20 s to connect and 30 s for each read.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            // Writing and closing the body sends the request; getResponseCode then blocks until
            // the server answers.
            OutputStream out = connection.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();

            // Any status other than 200, including other 2xx codes, counts as failure, so the
            // caller keeps its rows.
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        }
        catch (Exception e)
        {
            Log.e(TAG, "post " + url + " failed", e);
            return false;
        }
        finally
        {
            // This runs on every path, including the return inside try, so the connection is
            // always released.
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }


    /**
     * Sends {"header": ..., "body": {"launch": [...], "terminate": [...], "events": [...]}} for
     * every session but the current one; on success the sent sessions' rows are deleted.
     */
    private void uploadSessions()
    {
        ArrayList<String> ids = new ArrayList<String>();
        // ids goes in empty. Afterwards it drives both the emptiness check and the deletes, so the
        // reads fill it with the session ids they cover.
        JSONArray launches = LaunchTable.getLaunches(ids, sessionId);
        JSONArray terminates = TerminateTable.getTerminates(ids);
        JSONArray events = EventTable.getEvents(ids);
        // The current session's rows stay; they go with the next launch.
        ids.remove(sessionId);

        // No earlier session is stored, so no request is made at all.
        if (ids.isEmpty())
        {
            return;
        }

        JSONObject report = new JSONObject();

        try
        {
            JSONObject body = new JSONObject();
            body.put("launch", launches);
            body.put("terminate", terminates);
            body.put("events", events);
            report.put("header", buildHeader());
            report.put("body", body);
        }
        catch (JSONException e)
        {
        }

        // Rows are deleted only after a 200 answer. On failure they stay and go again with the
        // next launch, together with any sessions stored in between.
        if (post(report.toString(), uploadUrl))
        {
            // Deletion uses the same id list in all four tables, so a sent session leaves no rows
            // behind.
            LaunchTable.deleteBySessionIds(ids);
            TerminateTable.deleteBySessionIds(ids);
            ActivityTable.deleteBySessionIds(ids);
            EventTable.deleteBySessionIds(ids);
        }
    }


    /**
     * Each resumed activity is timed until its pause; the pause writes its row and brings the
     * session's terminate row up to date.
     */
    private final class SessionCallbacks implements Application.ActivityLifecycleCallbacks
    {
        @Override
        public final void onActivityResumed(Activity activity)
        {
            // An activity's pause comes before the next activity's resume, so the shared field
            // always holds the start of the visit being paused.
            resumeTime = System.currentTimeMillis();
        }


        @Override
        public final void onActivityPaused(Activity activity)
        {
            // Each pause writes a separate row, so an activity resumed twice in a session gives
            // two rows.
            ActivityTable.insertActivity(sessionId, activity.getClass().getName(), resumeTime);
            // No callback marks the app's exit, so the session end kept in the terminate row
            // reflects whichever pause came last.
            TerminateTable.upsertTerminate(sessionId, sessionStart);
        }


        @Override
        public final void onActivityCreated(Activity activity, Bundle savedInstanceState)
        {
        }


        @Override
        public final void onActivityStarted(Activity activity)
        {
        }


        @Override
        public final void onActivityStopped(Activity activity)
        {
        }


        @Override
        public final void onActivitySaveInstanceState(Activity activity, Bundle outState)
        {
        }


        @Override
        public final void onActivityDestroyed(Activity activity)
        {
        }
    }
}
