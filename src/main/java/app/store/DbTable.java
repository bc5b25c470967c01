/*
 * Base for the five tables of the statistics database. Each subclass gives a name and a column
 * list, and createTables() turns them into CREATE TABLE statements. The static helpers insert and
 * delete rows through the database that LogManager.getStatConfig() returns.
 */
package app.store;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.report.LogManager;

import java.util.ArrayList;

public abstract class DbTable
{
    /**
     * createTables() creates the tables in this order; a table missing from this array is never
     * created.
     */
    private static final DbTable[] tables = { new CrashTable(), new LaunchTable(), new TerminateTable(), new ActivityTable(), new EventTable() };


    protected static void createTables(SQLiteDatabase db)
    {
        for (DbTable table : tables)
        {
            StringBuilder sb = new StringBuilder();

            sb.append("CREATE TABLE IF NOT EXISTS ").append(table.tableName());
            sb.append('(');

            // An empty column list throws before any SQL runs for that table, and the tables
            // created earlier stay in place.
            if (TextUtils.isEmpty(table.columns()))
            {
                throw new RuntimeException(table.tableName() + " table must have one field");
            }

            sb.append(table.columns());
            // Drop the trailing ", " of the column list
            sb.delete(sb.length() - 2, sb.length()).append(')');
            // For LaunchTable this runs CREATE TABLE IF NOT EXISTS launch(session_id TEXT, date
            // TEXT, time TEXT).
            db.execSQL(sb.toString());
        }
    }


    public abstract String tableName();

    public abstract String columns();


    protected static long insertRow(ContentValues values, String tableName)
    {
        return LogManager.getStatConfig().getDatabase().insert(tableName, null, values);
    }


    protected static long deleteRows(String tableName, String where)
    {
        return LogManager.getStatConfig().getDatabase().delete(tableName, where, null);
    }


    protected static long deleteIn(String tableName, String query, ArrayList<String> args)
    {
        long result = -1;
        StringBuffer where = null;
        // A null or empty list deletes nothing and returns -1.
        boolean hasArgs = args != null ? args.size() > 0 : false;

        if (hasArgs)
        {
            where = new StringBuffer(query);
            where.append("(");

            // Each id is quoted with inner quotes doubled. For ["a", "o'k"] the clause is
            // session_id in ('a','o''k') once the last comma becomes the closing bracket.
            for (String arg : args)
            {
                where.append("'").append(String.valueOf(arg).replace("'", "''")).append("',");
            }

            where.replace(where.length() - 1, where.length(), ")");
            result = deleteRows(tableName, where.toString());
        }

        return result;
    }
}
