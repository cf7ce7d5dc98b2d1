/*
 * Opens the app's one SQLite database through a process-wide helper and hands table creation and
 * upgrades to four table classes. init must run before getInstance; until then getInstance returns
 * null, and afterwards every caller shares the same helper.
 */
package de.pridevo.cloud.datasource.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "de.pridevo.cloud";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, with the stored version as
     * oldVersion, the next time the database is opened.
     */
    public  static final int DATABASE_VERSION = 4;

    private DatabaseHelper(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
    }

    private static DatabaseHelper						instance;

    /** Application Context initialisieren. */
    public static void init(Context ctx) {
        if(instance == null) {
            synchronized(DatabaseHelper.class) {
                if(instance == null)
                    instance = new DatabaseHelper(ctx.getApplicationContext());
            }
        }
    }

    /** Zugriff auf DatabaseHelper. */
    public static DatabaseHelper getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        MeasurementTable.onCreate(db);
        DeviceMemoryTable.onCreate(db);
        ReportTable.onCreate(db);
        MeasurementArchivTable.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each table decides on its own, from the same version pair, whether to keep, alter or
        // rebuild itself.
        MeasurementTable.onUpgrade(db, oldVersion, newVersion);
        DeviceMemoryTable.onUpgrade(db, oldVersion, newVersion);
        ReportTable.onUpgrade(db, oldVersion, newVersion);
        MeasurementArchivTable.onUpgrade(db, oldVersion, newVersion);
    }

}
