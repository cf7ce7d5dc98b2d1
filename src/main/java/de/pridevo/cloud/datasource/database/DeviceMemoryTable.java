package de.pridevo.cloud.datasource.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Stores device memory uploads; _data and the other columns are text.
 */
public class DeviceMemoryTable {

    public static final String TABLE      = "devicememory";

    public static final String _ID        = "_id";
    public static final String _DATA      = "_data";
    public static final String REST_URI   = "uri";
    public static final String SERIENNUMMER = "seriennummer";
    public static final String DATEREAD   = "dateread";

    private static final String DATABASE_CREATE =
        "create table "+ TABLE +"( "+_ID+" integer primary key autoincrement, "
            + _DATA 			   +" text, "
            + REST_URI 			   +" text, "
            + SERIENNUMMER 		   +" text, "
            + DATEREAD 			   +" text);";

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The three single-step upgrades keep the rows and change nothing, and so does any jump
        // made of them, such as 2 to 4; onUpgrade gets the start and end version in one call.
        if(!(oldVersion == 3 && newVersion == 4)
          && !(oldVersion == 2 && (newVersion == 3 || newVersion == 4))
          && !(oldVersion == 1 && newVersion >= 2 && newVersion <= 4)) {
            // Also reached on a downgrade request or any unlisted pair.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }

}
