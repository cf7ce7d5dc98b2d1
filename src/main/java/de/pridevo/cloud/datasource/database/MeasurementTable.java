/*
 * Defines the local measurement table and how its schema moves between versions. Unlike the
 * archive, it has integer columns and a signing column, which the upgrade adds at version 4.
 */
package de.pridevo.cloud.datasource.database;

import android.database.sqlite.SQLiteDatabase;

public class MeasurementTable {

    public static final String TABLE        = "measurement";

    public static final String _ID          = "_id";
    public static final String REST_URI     = "uri";
    public static final String DATECHANGE   = "dateChange";
    /**
     * These three are the only integer columns besides _id; all others are text.
     */
    public static final String DELETED      = "deleted";
    public static final String UPDATED      = "updated";
    public static final String COMPLETED    = "completed";
    public static final String BEZEICHNUNG  = "bezeichnung";
    public static final String SERIENNUMMER = "seriennummer";
    public static final String DATESTART    = "dateStart";
    public static final String DATESTOP     = "dateStop";
    public static final String EXTRA        = "extra";
    public static final String DEVICEEXTRA1 = "deviceExtra1";
    public static final String DEVICEEXTRA2 = "deviceExtra2";
    public static final String RESULTFIELD  = "resultfield";
    public static final String SIGNING      = "signing";

    private static final String DATABASE_CREATE =
        "create table "+ TABLE +"( "+_ID+" integer primary key autoincrement, "
            + REST_URI            +" text, "
            + DATECHANGE          +" text, "
            + DELETED             +" integer, "
            + UPDATED             +" integer, "
            + COMPLETED           +" integer, "
            + BEZEICHNUNG         +" text, "
            + SERIENNUMMER        +" text, "
            + DATESTART           +" text, "
            + DATESTOP            +" text, "
            + EXTRA               +" text, "
            + DEVICEEXTRA1        +" text, "
            + DEVICEEXTRA2        +" text, "
            + RESULTFIELD         +" text, "
            + SIGNING             +" text);";

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
    }

    /**
     * Traced: 2 to 4 and 3 to 4 run the ALTER, 2 to 3 keeps the table, and 1 to any version or any
     * unlisted pair drops it. A database at 3 that came from 2 still lacks signing, which the
     * later 3 to 4 call adds.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Adds signing without touching existing rows, which read back null for it. Version 3 left
        // the table as it was, so a direct 2 to 4 takes the same step.
        if((oldVersion == 3 || oldVersion == 2) && newVersion == 4) {
            // Adding a column that already exists makes execSQL throw, so this runs only for
            // versions created before signing joined the create statement.
            db.execSQL(
                "ALTER TABLE " +TABLE+
                " ADD COLUMN "  +SIGNING+" text"
            );
        }
        else if(oldVersion == 2 && newVersion == 3) {
            // table unchanged
        }
        else {
            // Any other pair, such as 1 to 2, rebuilds the table, so unsynced local measurements
            // are lost.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            // The table comes back empty in the current layout, signing included.
            onCreate(db);
        }
    }

}
