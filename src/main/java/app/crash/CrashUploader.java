/*
 * Sends every stored crash row to a fixed URL on a background thread, once LogManager reports that
 * its session upload has ended. The JSON has the form {"body":{"crash":[...]},"header":{...}},
 * with the header taken from LogManager plus an sdk_version entry. The crash table is emptied only
 * when LogManager.post() returns true.
 */
package app.crash;

import app.report.LogManager;
import app.store.CrashTable;

import com.sina.sinareader.common.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CrashUploader
{
    private final String sdkVersion = "1.0.0";
    private String uploadUrl = "http://stats.example/minfo";


    public final void upload()
    {
        new Thread()
        {
            @Override
            public final void run()
            {
                LogManager lm = LogManager.getInstance();

                // With no LogManager instance, the thread ends without sending anything.
                if (lm != null)
                {
                    synchronized (lm.lock)
                    {
                        try
                        {
                            // Blocks until the session upload has ended (LogManager notifies lm.lock);
                            // an interrupt also ends the wait and the upload goes on.
                            if (!lm.sessionsSent) lm.lock.wait();
                        }
                        catch (InterruptedException e)
                        {
                        }
                    }

                    String jsonReport = CrashUploader.buildReportJson();
                    Logger.error("CrashManager", "" + jsonReport);
                    boolean shouldDel = LogManager.post(jsonReport, uploadUrl);

                    // When post() returns false, the rows are kept for a later upload. A failing
                    // delete is ignored.
                    if (shouldDel)
                    {
                        try
                        {
                            CrashTable.deleteAll();
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
            }
        }.start();
    }


    private static String buildReportJson()
    {
        String result = null;
        JSONObject report = new JSONObject();

        try
        {
            JSONObject body = new JSONObject();
            JSONArray crashes = CrashTable.getCrashes();
            // A null or empty crash array makes this method return null, so no report is built for
            // an empty table.
            boolean isOk = crashes != null && crashes.length() > 0;
            if (isOk)
            {
                body.put("crash", crashes);
            }
            else
            {
                body = null;
            }

            if (body == null)
            {
                return result;
            }

            report.put("body", body);

            Object header = buildHeader();
            // A null header, which happens when LogManager has no instance, leaves the header key
            // out. JSONObject.put() with a null value removes the key.
            report.put("header", header);
        }
        catch (JSONException e)
        {
        }

        // This line is also reached after a JSONException, so a partly filled report is still
        // returned.
        result = report.toString();

        return result;
    }


    private static Object buildHeader()
    {
        JSONObject header = null;
        LogManager lm = LogManager.getInstance();

        if (lm != null)
        {
            header = lm.buildHeader();

            try
            {
                header.put("sdk_version", "1.0.0");
            }
            catch (JSONException e)
            {
            }
        }

        return header;
    }
}
