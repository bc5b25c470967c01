/*
 * Becomes the default uncaught-exception handler once init() runs and, on a crash, writes a text
 * report of the app version, the android.os.Build fields and the stack traces to
 * LogManager.recordMetric(). init() must come before any crash, because it sets the application
 * and the params map that handleException() fills, and it keeps the previous default handler.
 * After recording, uncaughtException() pauses three seconds, then interrupts the crashed thread or
 * hands the crash to that kept handler.
 */
package app.crash;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import app.report.LogManager;

import com.sina.sinareader.BaseApplication;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public final class CrashHandler implements Thread.UncaughtExceptionHandler
{
    /**
     * Created lazily on the first getInstance() call and returned on every later one.
     */
    private static CrashHandler instance = null;
    private BaseApplication app = null;
    private Map<String, String> params = null;
    /**
     * The default handler found when init() ran. It is null if none was set, and then thread 1's
     * crash is not passed on.
     */
    private Thread.UncaughtExceptionHandler systemHandler = null;


    private CrashHandler()
    {
    }


    @Override
    public final void uncaughtException(Thread tr, Throwable ex)
    {
        if (ex != null)
        {
            handleException(ex);
        }

        try
        {
            // Gives the recording in handleException() three seconds before the thread is
            // interrupted or the crash is passed on. An interrupt cuts the pause short and is only
            // printed.
            Thread.sleep(3000);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        // Only the thread with id 1 reaches notifyListener() and then the system's handler, which
        // ends the process; any other crashed thread is interrupted.
        if (tr.getId() != 1)
        {
            tr.interrupt();
        }
        else
        {
            BaseApplication.notifyListener();
            if (systemHandler != null)
            {
                systemHandler.uncaughtException(tr, ex);
            }
        }
    }


    private Boolean handleException(Throwable throwable)
    {
        Boolean isHandled = false;
        CrashInfo info = null;

        if (throwable != null)
        {
            Log.e("Crash", "Crash");
            throwable.printStackTrace();

            // Start a thread that runs its own message loop
            new Thread()
            {
                @Override
                public final void run()
                {
                    Looper.prepare();
                    Looper.loop();
                }
            }.start();

            // The map is reused across crashes, so the previous crash's keys are cleared first.
            // params stays null until init() has run.
            params.clear();

            try
            {
                PackageInfo packageInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES);
                if (packageInfo != null)
                {
                    // A missing versionName is stored as the text "null".
                    String versionName = packageInfo.versionName == null ? "null" : packageInfo.versionName;
                    String versionCode = packageInfo.versionCode + "";
                    params.put("versionName", versionName);
                    params.put("versionCode", versionCode);
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
            }

            Field[] fields = Build.class.getDeclaredFields();
            // Each static Build field is read by reflection and stored under its field name, so
            // MODEL becomes the key MODEL. A field whose read or toString() throws, such as one
            // holding null, is skipped.
            for (Field field : fields)
            {
                try
                {
                    field.setAccessible(true);
                    params.put(field.getName(), field.get(null).toString());
                }
                catch (Exception e)
                {
                }
            }

            StringBuffer head = new StringBuffer();
            // Writes one key=value line per entry, in HashMap order, which is not fixed.
            for (Map.Entry<String, String> entry : params.entrySet())
            {
                head.append(entry.getKey() + "=" + entry.getValue() + "\n");
            }

            String buffer = head.toString();

            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            throwable.printStackTrace(printWriter);
            Throwable cause = throwable.getCause();
            // After the full trace, each cause is printed again as a trace of its own, walking
            // getCause() until it returns null.
            while (cause != null)
            {
                cause.printStackTrace(printWriter);
                cause = cause.getCause();
            }
            printWriter.close();
            String result = writer.toString();
            buffer = buffer + result;

            info = new CrashInfo();
            info.report = buffer.toString();
            CrashUploader crashUploader = new CrashUploader();
            LogManager lm = LogManager.getInstance();
            // The result is true only when LogManager has an instance and recordMetric() returns a
            // value above zero. The crash id and time come from the CrashInfo constructor.
            isHandled = lm != null ? (lm.recordMetric(info.crashId, info.crashTime, info.report) > 0 ? true : false) : false;
        }

        return isHandled;
    }


    public static CrashHandler getInstance()
    {
        if (instance == null)
        {
            instance = new CrashHandler();
        }

        return instance;
    }


    public final void init(BaseApplication app)
    {
        this.app = app;
        params = new HashMap<String, String>();
        // Skipping the capture when this handler is already the default stops a second init() from
        // storing itself as systemHandler. Otherwise thread 1's crash would call back into
        // uncaughtException() without end.
        if (Thread.getDefaultUncaughtExceptionHandler() != this)
        {
            systemHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }
}
