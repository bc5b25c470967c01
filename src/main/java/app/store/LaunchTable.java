/*
 * Maps the launch table, with one row per recorded launch holding a session id and the date and
 * time from DeviceInfo. insertLaunch() writes a row, and getLaunches() reads rows back as JSON
 * while leaving out one session and collecting the session ids it saw. deleteBySessionIds()
 * removes the rows of given sessions.
 */
package app.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import app.report.DeviceInfo;
import app.report.LogManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LaunchTable extends DbTable
{
    @Override
    public final String tableName()
    {
        return "launch";
    }


    @Override
    public final String columns()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("session_id TEXT, ");
        sb.append("date TEXT, ");
        sb.append("time TEXT, ");

        return sb.toString();
    }


    public static long insertLaunch(String sessionId)
    {
        long result;

        // A null or empty session id writes nothing and returns 0. Otherwise the result is the new
        // row id, or -1 on failure.
        if (TextUtils.isEmpty(sessionId))
        {
            result = 0;
        }
        else
        {
            ContentValues values = new ContentValues();
            values.put("session_id", sessionId);
            values.put("date", DeviceInfo.getDate());
            values.put("time", DeviceInfo.getTime());
            result = insertRow(values, "launch");
        }

        return result;
    }


    public static long deleteBySessionIds(ArrayList<String> ids)
    {
        return deleteIn("launch", "session_id in ", ids);
    }


    /**
     * sessionIds must not be null. It gains each distinct session id of the returned rows, null
     * included.
     */
    public static JSONArray getLaunches(ArrayList<String> sessionIds, String excludedSessionId)
    {
        JSONArray result = new JSONArray();
        Cursor cursor = LogManager.getStatConfig().getDatabase().rawQuery("select * from launch", null);

        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                // Rows with a null session id are always kept. With "s2" excluded and rows s1, s2
                // and null, the s1 and null rows come back. A null excludedSessionId keeps every
                // row.
                String sessionId = cursor.getString(cursor.getColumnIndex("session_id"));

                // Rows of the excluded session are skipped
                if ((sessionId == null) || !sessionId.equals(excludedSessionId))
                {
                    String date = cursor.getString(cursor.getColumnIndex("date"));
                    String time = cursor.getString(cursor.getColumnIndex("time"));
                    JSONObject object = new JSONObject();

                    try
                    {
                        object.put("session_id", sessionId);
                        object.put("date", date);
                        object.put("time", time);
                        result.put(object);

                        if (!sessionIds.contains(sessionId))
                        {
                            sessionIds.add(sessionId);
                        }
                    }
                    catch (JSONException e)
                    {
                    }
                }
            }

            cursor.close();
        }

        return result;
    }
}
