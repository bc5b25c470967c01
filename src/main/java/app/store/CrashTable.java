/*
 * Maps the crash table, where each row holds a crash id, date, time and report text. insertCrash()
 * adds a row, and getCrashes() reads every row into the JSON array that CrashUploader sends.
 * deleteAll() empties the table after an upload succeeds.
 */
package app.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.report.LogManager;

public final class CrashTable extends DbTable
{
    @Override
    public final String tableName()
    {
        return "crash";
    }


    @Override
    public final String columns()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("crash_id TEXT, ");
        sb.append("date TEXT, ");
        sb.append("time TEXT, ");
        sb.append("report TEXT, ");

        return sb.toString();
    }


    public static long insertCrash(String crashId, String date, String time, String report)
    {
        long result;

        // A null or empty crash id writes nothing and returns 0. Otherwise the result is the new
        // row id, or -1 on failure.
        if (TextUtils.isEmpty(crashId))
        {
            result = 0;
        }
        else
        {
            ContentValues values = new ContentValues();
            values.put("crash_id", crashId);
            values.put("date", date);
            values.put("time", time);
            values.put("report", report);
            result = insertRow(values, "crash");
        }

        return result;
    }


    public static long deleteAll()
    {
        // A null where clause deletes every row, and the result is the number of rows removed.
        return deleteRows("crash", null);
    }


    public static JSONArray getCrashes()
    {
        JSONArray result = new JSONArray();
        Cursor cursor = LogManager.getStatConfig().getDatabase().rawQuery("select * from crash", null);

        // With no rows the result is an empty array, which CrashUploader treats as nothing to
        // send.
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                String crashId = cursor.getString(cursor.getColumnIndex("crash_id"));
                String date = cursor.getString(cursor.getColumnIndex("date"));
                String time = cursor.getString(cursor.getColumnIndex("time"));
                String report = cursor.getString(cursor.getColumnIndex("report"));
                JSONObject object = new JSONObject();

                try
                {
                    // putOpt() skips null values, so a NULL column leaves its key out of that
                    // crash's object.
                    object.putOpt("crash_id", crashId);
                    object.putOpt("date", date);
                    object.putOpt("time", time);
                    object.putOpt("report", report);
                    result.put(object);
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
