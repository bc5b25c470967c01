/*
 * Maps the activities table, whose rows tie an activity name, a timestamp and a duration to a
 * session. insertActivity() writes rows, deleteBySessionIds() removes them per session through
 * DbTable.deleteIn(), and getActivities() reads them back. TerminateTable uses getActivities() to
 * nest a session's activities in its terminate record.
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

public final class ActivityTable extends DbTable
{
    @Override
    public final String tableName()
    {
        return "activities";
    }


    @Override
    public final String columns()
    {
        StringBuilder sb = new StringBuilder();

        // Each column ends with ", " because DbTable.createTables() cuts the last two characters
        // before it closes the bracket.
        sb.append("session_id TEXT, ");
        sb.append("name TEXT, ");
        sb.append("currentTimeMillis INTEGER, ");
        sb.append("duration INTEGER, ");

        return sb.toString();
    }


    public static long insertActivity(String sessionId, String name, long currentTimeMillis)
    {
        long result;

        // A null or empty session id writes nothing and returns 0. Otherwise the result is the new
        // row id from insert(), or -1 on failure.
        if (TextUtils.isEmpty(sessionId))
        {
            result = 0;
        }
        else
        {
            ContentValues values = new ContentValues();
            values.put("session_id", sessionId);
            values.put("name", name);
            values.put("currentTimeMillis", currentTimeMillis);

            // The stored duration is whatever DeviceInfo.computeDelay() returns for this timestamp
            // with true as its flag.
            long duration = DeviceInfo.computeDelay(currentTimeMillis, true);
            values.put("duration", duration);
            result = insertRow(values, "activities");
        }

        return result;
    }


    public static long deleteBySessionIds(ArrayList<String> ids)
    {
        return deleteIn("activities", "session_id in ", ids);
    }


    public static JSONArray getActivities(String sessionId)
    {
        JSONArray result = new JSONArray();
        String query = "select * from activities where session_id = ?";
        // String.valueOf() turns a null session id into the text "null", so only rows whose
        // session_id is that text match.
        Cursor cursor = LogManager.getStatConfig().getDatabase().rawQuery(query, new String[] { String.valueOf(sessionId) });

        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                // Only name and duration go into the JSON; currentTimeMillis is not read.
                String name = cursor.getString(cursor.getColumnIndex("name"));
                Long duration = cursor.getLong(cursor.getColumnIndex("duration"));
                JSONObject activity = new JSONObject();

                try
                {
                    activity.put("name", name);
                    activity.put("duration", duration);
                    result.put(activity);
                }
                catch (JSONException e)
                {
                }
            }

            cursor.close();
        }

        return result;
    }
}
