/*
 * Defines the local report table, which refers to a measurement through an integer column, and its
 * upgrade rule. Its layout has not changed since version 2, so upgrades from 2 or 3 keep every
 * row.
 */
package de.pridevo.cloud.datasource.database;

import android.database.sqlite.SQLiteDatabase;

public class ReportTable {

    public static final String TABLE               = "report";

    public static final String _ID                 = "_id";
    public static final String _MEASUREMENT        = "measurement";
    public static final String REST_URI            = "uri";
    public static final String DELETED             = "deleted";
    public static final String UPDATED             = "updated";
    public static final String TEMPLATE_NAME       = "templateName";
    public static final String TEMPLATE_DESCRIPTION= "templateDescription";
    public static final String REQUESTED           = "requested";
    public static final String FIELD_DESCRIPTION   = "fieldDescription";
    public static final String FIELD_CONTENT       = "fieldContent";

    /**
     * A version that changes this statement also needs a matching step in onUpgrade, or upgraded
     * databases keep the old layout.
     */
    private static final String DATABASE_CREATE =
        "create table "+ TABLE +"( "+_ID+" integer primary key autoincrement, "
            + _MEASUREMENT          +" integer, "
            + REST_URI              +" text, "
            + DELETED               +" integer, "
            + UPDATED               +" integer, "
            + TEMPLATE_NAME         +" text, "
            + TEMPLATE_DESCRIPTION  +" text, "
            + REQUESTED             +" integer, "
            + FIELD_DESCRIPTION     +" text, "
            + FIELD_CONTENT         +" text);";

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The two keeping branches cover 2 to 3, 2 to 4 and 3 to 4; only other pairs reach the
        // drop.
        if((oldVersion == 3 || oldVersion == 2) && newVersion == 4) {
            // table unchanged
        }
        else if(oldVersion == 2 && newVersion == 3) {
            // table unchanged
        }
        else {
            // Reached for 1 to 2 and for any jump from it; all reports are dropped and the table
            // recreated.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            // Recreating after the drop keeps the table present; without it, later queries on
            // report would fail with no such table.
            onCreate(db);
        }
    }

}
