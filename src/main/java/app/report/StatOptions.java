/*
 * Holds the statistics settings. It is built with any Context and configured through its setters
 * before LogManager.init, and LogManager then reads it through package-private getters.
 * getDatabase is its only link to storage, opening the database named by dbName through
 * DatabaseHelper.
 */
package app.report;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.store.DatabaseHelper;

/**
 * Settings of the statistics: database file, app key, from, wm and channel sent in the report
 * header, and whether reports are logged. getDatabase opens the statistics database.
 */
public final class StatOptions
{
    private Context context = null;
    /**
     * The default file name, used unless setDbName replaces it before getDatabase runs.
     */
    private String dbName = "stat.db";
    private String appKey = null;
    private String from = null;
    private String wm = null;
    private String channel = null;
    private boolean debugEnabled = false;


    public StatOptions(Context context)
    {
        // Only the application context is kept, never the Context passed in, so holding it does
        // not retain an Activity; LogManager relies on this when it casts the context to
        // Application.
        this.context = context.getApplicationContext();
    }


    public final void setDbName(String dbName)
    {
        this.dbName = dbName;
    }


    public final void setAppKey(String appKey)
    {
        this.appKey = appKey;
    }


    public final void setFrom(String from)
    {
        this.from = from;
    }


    public final void setWm(String wm)
    {
        this.wm = wm;
    }


    public final void setChannel(String channel)
    {
        this.channel = channel;
    }


    public final void setDebugEnabled(Boolean debugEnabled)
    {
        // Takes a Boolean wrapper, so a null value counts as false.
        this.debugEnabled = debugEnabled != null && debugEnabled.booleanValue();
    }


    final Context getContext()
    {
        return context;
    }


    final String getAppKey()
    {
        return appKey;
    }


    final String getFrom()
    {
        return from;
    }


    final String getWm()
    {
        return wm;
    }


    final String getChannel()
    {
        return channel;
    }


    final boolean isDebugEnabled()
    {
        return debugEnabled;
    }


    public final SQLiteDatabase getDatabase()
    {
        // Each call asks DatabaseHelper for the helper of this context and name; LogManager.init
        // calls it once so the tables exist before any row is written.
        return DatabaseHelper.getInstance(context, dbName).getDatabase();
    }
}
