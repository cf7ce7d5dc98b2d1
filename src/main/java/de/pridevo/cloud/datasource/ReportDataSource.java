package de.pridevo.cloud.datasource;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.pridevo.cloud.datasource.database.DatabaseHelper;
import de.pridevo.cloud.provider.ProviderInterface;

/**
 * Represents a Datasource instance. It contains the specifics of the datasource.
 */
public class ReportDataSource implements ProviderInterface{

    /**
     * Holds the database helper for the actual database
     */
    private DatabaseHelper databaseHelper;

    /**
     * Constructor for the dataSource object
     */
    public ReportDataSource(){
        databaseHelper = DatabaseHelper.getInstance();
    }

    /**
     *  Database implementation of query, returning only entries not marked as deleted
     *
     * @param projection columns to return
     * @param selection selection string
     * @param selectionArgs implementation specific
     * @param sortOrder implementation specific
     * @param id implementation specific
     * @return the query cursor
     */
    @Override
    public Cursor providerQuery(String[] projection, String selection, String[] selectionArgs, String sortOrder, String id){

        SQLiteDatabase db = databaseHelper.getReadableDatabase();

        if (id != null) {
            return db.query("report", projection, "_id = ? AND " + "deleted = 0", new String[]{Long.toString(Long.valueOf(id))}, null, null, sortOrder);
        } else {
            return db.query("report", projection, (selection == null)?("deleted = 0"):("(" + selection +  ") AND deleted = 0"), selectionArgs, null, null, sortOrder);
        }
    }

    /**
     * Update, marking the changed entries as updated
     *
     * @param value to be updated
     * @param selection implementation specific
     * @param selectionArgs implementation specific
     * @param id implementation specific
     * @return number of rows updated
     */
    @Override
    public int providerUpdate(ContentValues value, String selection, String[] selectionArgs, String id){

        value.remove("_id");
        value.remove("uri");
        value.remove("deleted");
        value.remove("measurement");

        value.put("updated", 1);

        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        if (id != null) {
            return db.update("report", value, "_id = ?", new String[]{Long.toString(Long.valueOf(id))});
        }

        return db.update("report", value, selection, selectionArgs);
    }

    /**
     * Inserts are not permitted through the provider; always throws.
     *
     */
    @Override
    public long providerInsert(ContentValues values){
        throw new IllegalArgumentException("access denied");
    }

    /**
     * Marks the reports as deleted instead of removing them
     *
     * @param selection implementation specific
     * @param selectionArgs implementation specific
     * @param id implementation specific
     * @return number of rows marked as deleted
     */
    @Override
    public int providerDelete(String selection, String[] selectionArgs, String id){

        ContentValues values = new ContentValues();
        values.put("deleted", 1);

        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        if (id != null) {
            return db.update("report", values, "_id = ?", new String[]{Long.toString(Long.valueOf(id))});
        } else {
            return db.update("report", values, selection, selectionArgs);
        }
    }

    // database-functionality
    public Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder, String id){

        SQLiteDatabase db = databaseHelper.getReadableDatabase();

        if (id != null) {
            return db.query("report", projection, "_id = ?", new String[]{Long.toString(Long.valueOf(id))}, null, null, null);
        } else {
            return db.query("report", projection, selection, selectionArgs, null, null, null);
        }
    }

    public int update(ContentValues value, String selection, String[] selectionArgs, String id){

        value.remove("_id");

        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        if (id != null) {
            return db.update("report", value, "_id = ?", new String[]{Long.toString(Long.valueOf(id))});
        } else
            return db.update("report", value, selection, selectionArgs);
    }

    public long insert(ContentValues values){

        values.remove("_id");

        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        return  db.insert("report", null, values);
    }

    public int delete(String selection, String[] selectionArgs, String id){

        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        if (id != null) {
            return db.delete("report", "_id = ?", new String[]{Long.toString(Long.valueOf(id))});
        } else
            return db.delete("report", selection, selectionArgs);
    }
}
