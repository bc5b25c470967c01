/*
 * Opens the statistics database through one shared helper at schema version 5, and creates and
 * upgrades tables through DbTable.createTables(). The first getInstance() call fixes the context
 * and file name; later arguments are ignored.
 */
package app.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHelper extends SQLiteOpenHelper
{
    private static int databaseVersion = 5;
    private static DatabaseHelper instance = null;
    private SQLiteDatabase database = null;


    private DatabaseHelper(Context context, String filename)
    {
        super(context, filename, null, databaseVersion);
    }


    public static DatabaseHelper getInstance(Context context, String filename)
    {
        if (instance == null)
        {
            instance = new DatabaseHelper(context, filename);
        }

        return instance;
    }


    public final SQLiteDatabase getDatabase()
    {
        // getWritableDatabase() opens or creates the file on demand, and that is when onCreate()
        // or onUpgrade() runs.
        database = instance.getWritableDatabase();

        return database;
    }


    @Override
    public final void onCreate(SQLiteDatabase db)
    {
        DbTable.createTables(db);
    }


    /**
     * Overriding this keeps SQLiteOpenHelper's default, which throws on a downgrade, from running.
     * A lower version number then opens with the tables as they are.
     */
    @Override
    public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // nothing to do on downgrade
    }


    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Before version 4 the tables are dropped and recreated, which loses their data.
        if (oldVersion < 4)
        {
            try
            {
                db.execSQL("DROP TABLE IF EXISTS events");

                db.execSQL("DROP TABLE IF EXISTS activities");

                db.execSQL("DROP TABLE IF EXISTS terminate");

                db.execSQL("DROP TABLE IF EXISTS launch");

                DbTable.createTables(db);
            }
            catch (Exception e)
            {
            }
        }

        // This runs for any old version below 5, such as 3 or 4. CREATE TABLE IF NOT EXISTS only
        // adds missing tables, such as crash, which the drop above leaves in place.
        if (oldVersion < 5)
        {
            DbTable.createTables(db);
        }

    }
}
