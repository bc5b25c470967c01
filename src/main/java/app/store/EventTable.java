/*
 * Maps the events table, where each row holds a session id, tag, date, time, event id and an
 * attributes string. insertEvent() stamps the row with DeviceInfo's date and time and packs its
 * key-value arguments into that string as k1:v1,k2:v2. getEvents() reads every row back, unpacks
 * the string into a JSON object through putAttributes(), and collects each row's session id in the
 * caller's list, which deleteBySessionIds() accepts.
 */
package app.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import app.report.DeviceInfo;
import app.report.LogManager;

import java.util.ArrayList;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EventTable extends DbTable
{
    @Override
    public final String tableName()
    {
        return "events";
    }


    @Override
    public final String columns()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("session_id TEXT, ");
        sb.append("tag TEXT, ");
        sb.append("date TEXT, ");
        sb.append("time TEXT, ");
        sb.append("event_id TEXT, ");
        sb.append("attributes TEXT, ");

        return sb.toString();
    }


    /**
     * Attributes alternate key and value, as in ("a","1","b","2"). A null or empty session id
     * writes nothing and returns 0; otherwise the result is the new row id, or -1.
     */
    public static long insertEvent(String sessionId, String tag, String eventId, String ... attributes)
    {
        long result;

        if (TextUtils.isEmpty(sessionId))
        {
            result = 0;
        }
        else
        {
            ContentValues values = new ContentValues();
            values.put("session_id", sessionId);
            values.put("tag", tag);
            values.put("date", DeviceInfo.getDate());
            values.put("time", DeviceInfo.getTime());
            values.put("event_id", eventId);

            // Without attributes, the column is left out and stays NULL.
            if (attributes != null)
            {
                if (attributes.length > 0)
                {
                    // junit's assertEquals throws AssertionFailedError for an odd count, so no row
                    // is written in that case.
                    Assert.assertEquals("key-value对必须成对出现", true, (attributes.length % 2) == 0);
                    StringBuilder sb = new StringBuilder();
                    int i;

                    // The loop writes every pair except the last with a trailing comma, and the
                    // line below writes the last. For ("a","1","b","2") the loop stops at i = 2
                    // and the column holds a:1,b:2. With one pair the loop never runs and i stays
                    // 0.
                    for (i = 0; i < (attributes.length - 2); i += 2)
                    {
                        sb.append(attributes[i]).append(":").append(attributes[i + 1]).append(",");
                    }

                    sb.append(attributes[i]).append(":").append(attributes[i + 1]);
                    // Keys and values must not contain "," or ":" to read back as the same pair,
                    // since putAttributes() splits on those characters.
                    values.put("attributes", sb.toString());
                }
            }

            result = insertRow(values, "events");
        }

        return result;
    }


    public static long deleteBySessionIds(ArrayList<String> ids)
    {
        return deleteIn("events", "session_id in ", ids);
    }


    /**
     * Returns every row, whatever sessionIds holds. sessionIds must not be null, and it gains each
     * distinct session id not already in it.
     */
    public static JSONArray getEvents(ArrayList<String> sessionIds)
    {
        JSONArray result = new JSONArray();
        Cursor cursor = LogManager.getStatConfig().getDatabase().rawQuery("select * from events", null);

        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                String sessionId = cursor.getString(cursor.getColumnIndex("session_id"));
                String tag = cursor.getString(cursor.getColumnIndex("tag"));
                String date = cursor.getString(cursor.getColumnIndex("date"));
                String time = cursor.getString(cursor.getColumnIndex("time"));
                String eventId = cursor.getString(cursor.getColumnIndex("event_id"));
                String attributes = cursor.getString(cursor.getColumnIndex("attributes"));
                JSONObject event = new JSONObject();

                try
                {
                    event.put("session_id", sessionId);
                    event.put("tag", tag);
                    event.put("date", date);
                    event.put("time", time);
                    event.put("event_id", eventId);
                    EventTable.putAttributes(event, attributes);
                    result.put(event);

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


    private static void putAttributes(JSONObject event, String attributes)
    throws JSONException
    {
        boolean isOk;
        JSONObject attrObj;
        // Nothing is added when the event is null or the string is null or empty.
        boolean hasAttr = event == null ? false : !TextUtils.isEmpty(attributes);

        if (hasAttr)
        {
            // split() drops trailing empty pieces, so "a:1," gives the single piece "a:1".
            String[] attributesArr = attributes.split(",");

            hasAttr = attributesArr == null ? false : true;

            if (hasAttr)
            {
                attrObj = new JSONObject();

                for (String attr : attributesArr)
                {
                    hasAttr = !TextUtils.isEmpty(attributes);

                    if (hasAttr)
                    {
                        // A piece needs a key and a value: "a:1" gives a=1, "a:1:x" keeps only
                        // a=1, and "a" is dropped. Values stay strings, and a repeated key keeps
                        // its last value.
                        String[] keyValue = attr.split(":");
                        isOk = keyValue == null ? false : keyValue.length > 1;

                        if (isOk)
                        {
                            attrObj.put(keyValue[0], keyValue[1]);
                        }
                    }
                }

                event.put("attributes", attrObj);
            }
        }
    }
}
