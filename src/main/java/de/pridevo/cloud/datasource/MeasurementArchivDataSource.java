package de.pridevo.cloud.datasource;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.pridevo.cloud.datasource.database.DatabaseHelper;
import de.pridevo.cloud.provider.ProviderInterface;

/**
 * Represents a Datasource instance. It contains the specifics of the datasource.
 */
public class MeasurementArchivDataSource implements ProviderInterface{

    /**
     * Holds the database helper for the actual database
     */
    private DatabaseHelper databaseHelper;

    /**
     * Constructor for the dataSource object
     */
    public MeasurementArchivDataSource(){
        databaseHelper = DatabaseHelper.getInstance();
    }

    /**
     *  Database implementation of query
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
            return db.query("measurementarchiv", projection, "_id = ?", new String[]{Long.toString(Long.valueOf(id))}, null, null, sortOrder);
        } else {
            return db.query("measurementarchiv", projection, selection, selectionArgs, null, null, sortOrder);
        }
    }

    /**
     * Updates are not permitted through the provider; always throws.
     */
    @Override
    public int providerUpdate(ContentValues value, String selection, String[] selectionArgs, String id){

        throw new IllegalArgumentException("access denied");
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
     * Deletes are not permitted through the provider; always throws.
     */
    @Override
    public int providerDelete(String selection, String[] selectionArgs, String id){

        throw new IllegalArgumentException("access denied");
    }


    // database-functionality
    public Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder, String id){

        SQLiteDatabase db = databaseHelper.getReadableDatabase();

        if (id != null) {
            return db.query("measurementarchiv", projection, "_id = ?", new String[]{Long.toString(Long.valueOf(id))}, null, null, null);
        } else {
            return db.query("measurementarchiv", projection, selection, selectionArgs, null, null, null);
        }
    }

    public int update(ContentValues value, String selection, String[] selectionArgs, String id){

        value.remove("_id");

        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        if (id != null) {
            return db.update("measurementarchiv", value, "_id = ?", new String[]{Long.toString(Long.valueOf(id))});
        } else
            return 0;
    }

    public long insert(ContentValues values){

        values.remove("_id");

        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        return  db.insert("measurementarchiv", null, values);
    }

    public int delete(String selection, String[] selectionArgs, String id){

        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        if (id != null) {
            return db.delete("measurementarchiv", "_id = ?", new String[]{Long.toString(Long.valueOf(id))});
        } else {
            return db.delete("measurementarchiv", selection, selectionArgs);
        }
    }
}
