/*
 * Defines the local archive table of measurements: column names for callers, the create statement,
 * and the rule for moving the table between schema versions. The helper calls onCreate on a new
 * database and onUpgrade with the stored and target versions. onUpgrade either leaves the table
 * alone, adds one column, or drops and recreates it. Apart from the key, every column is text, so
 * dates and nested values are stored as strings.
 */
package de.pridevo.cloud.datasource.database;

import android.database.sqlite.SQLiteDatabase;

public class MeasurementArchivTable {

    public static final String TABLE                   = "measurementarchiv";

    /**
     * SQLite assigns _id with autoincrement, so ids of deleted rows are not handed out again.
     */
    public static final String _ID                     = "_id";
    public static final String REST_URI                = "uri";
    /**
     * Added at version 3. Databases upgraded from version 2 get it through ALTER TABLE, and new
     * ones get it through the create statement.
     */
    public static final String DATECHANGE              = "dateChange";
    public static final String DATECREATE              = "dateCreate";
    public static final String MANDATOR_URI            = "mandatorUri";
    public static final String MANDATOR_FIRMA          = "mandatorFirma";
    public static final String MANDATOR_ALIAS          = "mandatorAlias";
    public static final String EMPLOYEE_URI            = "employeeUri";
    public static final String EMPLOYEE_NAME           = "employeeName";
    public static final String EMPLOYEE_ALIAS          = "employeeAlias";
    public static final String DEVICETYPE_URI          = "deviceTypeUri";
    public static final String DEVICETYPE_NAME         = "deviceTypeName";
    public static final String DEVICETYPE_DESCRIPTION  = "deviceTypeDescription";
    public static final String MEASUREMENTTYPE_URI           = "measurementTypeUri";
    public static final String MEASUREMENTTYPE_NAME          = "measurementTypeName";
    public static final String MEASUREMENTTYPE_DESCRIPTION   = "measurementTypeDescription";
    public static final String REPORTTEMPLATE_URI            = "reportTemplateUri";
    public static final String REPORTTEMPLATE_NAME           = "reportTemplateName";
    public static final String REPORTTEMPLATE_DESCRIPTION    = "reportTemplateDescription";
    public static final String MEASUREMENT_URI         = "measurementUri";
    public static final String BEZEICHNUNG             = "bezeichnung";
    public static final String SERIENNUMMER            = "seriennummer";
    public static final String DATESTART               = "dateStart";
    public static final String DATESTOP                = "dateStop";
    public static final String EXTRA                   = "extra";
    public static final String DEVICEEXTRA1            = "deviceExtra1";
    public static final String DEVICEEXTRA2            = "deviceExtra2";
    public static final String FIELD                   = "field";
    public static final String RESULTFIELD             = "resultfield";
    public static final String RESOURCE                = "resource";

    /**
     * Must list every column the upgrade path produces, so a rebuilt table matches one brought up
     * by ALTER. A new column needs both an entry here and an upgrade step.
     */
    private static final String DATABASE_CREATE =
        "create table "+ TABLE +"( "+_ID+" integer primary key autoincrement, "
            + REST_URI               +" text, "
            + DATECHANGE             +" text, "
            + DATECREATE             +" text, "
            + MANDATOR_URI           +" text, "
            + MANDATOR_FIRMA         +" text, "
            + MANDATOR_ALIAS         +" text, "
            + EMPLOYEE_URI           +" text, "
            + EMPLOYEE_NAME          +" text, "
            + EMPLOYEE_ALIAS         +" text, "
            + DEVICETYPE_URI         +" text, "
            + DEVICETYPE_NAME        +" text, "
            + DEVICETYPE_DESCRIPTION +" text, "
            + MEASUREMENTTYPE_URI           +" text, "
            + MEASUREMENTTYPE_NAME          +" text, "
            + MEASUREMENTTYPE_DESCRIPTION   +" text, "
            + REPORTTEMPLATE_URI            +" text, "
            + REPORTTEMPLATE_NAME           +" text, "
            + REPORTTEMPLATE_DESCRIPTION    +" text, "
            + MEASUREMENT_URI        +" text, "
            + BEZEICHNUNG            +" text, "
            + SERIENNUMMER           +" text, "
            + DATESTART              +" text, "
            + DATESTOP               +" text, "
            + EXTRA                  +" text, "
            + DEVICEEXTRA1           +" text, "
            + DEVICEEXTRA2           +" text, "
            + FIELD                  +" text, "
            + RESULTFIELD            +" text, "
            + RESOURCE               +" text );";

    /**
     * Used both for a new database and after the drop in onUpgrade.
     */
    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
    }

    /**
     * Examples: 3 to 4 does nothing, 2 to 4 adds dateChange, and 1 to 4 drops the table. A pair
     * not listed, such as 4 to 5 once the version rises, also falls into the rebuild branch.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(oldVersion == 3 && newVersion == 4) {
            // table unchanged
        }
        else if(oldVersion == 2 && (newVersion == 3 || newVersion == 4)) {
            // ALTER keeps existing rows; they get null in dateChange until rewritten. A direct 2 to
            // 4 needs only this step.
            db.execSQL(
                "ALTER TABLE " +TABLE+
                " ADD COLUMN "  +DATECHANGE+" text"
            );
        }
        else {
            // Every other pair, including 1 to 2 and jumps from it, discards all archive rows and
            // recreates the current layout.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            // Recreating right after the drop leaves the table in the current layout with no rows.
            onCreate(db);
        }
    }

}
