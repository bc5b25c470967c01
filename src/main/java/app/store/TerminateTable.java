/*
 * Maps the terminate table, whose rows are written through upsertTerminate() with a date, time and
 * duration. upsertTerminate() updates a session's existing row rather than adding another.
 * getTerminates() reads every row, nests that session's activities from ActivityTable under each,
 * and collects the session ids it saw; deleteBySessionIds() removes the rows of given sessions.
 */
package app.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.report.DeviceInfo;
import app.report.LogManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TerminateTable extends DbTable
{
    @Override
    public final String tableName()
    {
        return "terminate";
    }


    @Override
    public final String columns()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("session_id TEXT, ");
        sb.append("date TEXT, ");
        sb.append("time TEXT, ");
        sb.append("duration INTEGER, ");

        return sb.toString();
    }


    public static long deleteBySessionIds(ArrayList<String> ids)
    {
        return deleteIn("terminate", "session_id in ", ids);
    }


    /**
     * sessionIds must not be null, and it gains each distinct session id not already in it.
     */
    public static JSONArray getTerminates(ArrayList<String> sessionIds)
    {
        JSONArray result = new JSONArray();
        Cursor cursor = LogManager.getStatConfig().getDatabase().rawQuery("select * from terminate", null);

        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                String sessionId = cursor.getString(cursor.getColumnIndex("session_id"));
                String date = cursor.getString(cursor.getColumnIndex("date"));
                String time = cursor.getString(cursor.getColumnIndex("time"));
                Long duration = cursor.getLong(cursor.getColumnIndex("duration"));
                JSONObject terminate = new JSONObject();

                try
                {
                    terminate.put("session_id", sessionId);
                    terminate.put("date", date);
                    terminate.put("time", time);
                    terminate.put("duration", duration);
                    // Runs one activities query per terminate row, matched on that row's session
                    // id.
                    terminate.put("activities", ActivityTable.getActivities(sessionId));
                    result.put(terminate);

                    if (!sessionIds.contains(sessionId))
                    {
                        sessionIds.add(sessionId);
                    }
                }
                catch (JSONException e)
                {
                }
            }

            cursor.close();
        }

        return result;
    }


    public static long upsertTerminate(String sessionId, long currentTimeMillis)
    {
        long result;

        // A null or empty session id writes nothing and returns 0.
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

            // DeviceInfo.computeDelay() is called with false here, while ActivityTable passes
            // true.
            long duration = DeviceInfo.computeDelay(currentTimeMillis, false);
            values.put("duration", duration);
            SQLiteDatabase db = LogManager.getStatConfig().getDatabase();
            // The result means two things: the count of updated rows when the session already has
            // rows, or otherwise the new row id from the insert below. For a new session s1 the
            // update touches 0 rows and the insert adds one. A later call for s1 updates that row
            // and returns 1.
            result = db.update("terminate", values, "session_id=?", new String[] { sessionId });

            if (result <= 0)
            {
                result = db.insert("terminate", null, values);
            }
        }

        return result;
    }
}
