package de.pridevo.cloud.datasource;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.pridevo.cloud.datasource.database.DatabaseHelper;
import de.pridevo.cloud.provider.ProviderInterface;

/**
 * Represents a Datasource instance. It contains the specifics of the datasource.
 */
public class MeasurementDataSource implements ProviderInterface{

    /**
     * Holds the database helper for the actual database
     */
    private DatabaseHelper databaseHelper;

    /**
     * Constructor for the dataSource object
     */
    public MeasurementDataSource(){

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
            return db.query("measurement", projection, "_id = ? AND " + "deleted = 0", new String[]{Long.toString(Long.valueOf(id))}, null, null, sortOrder);
        } else {
            return db.query("measurement", projection, (selection == null)?("deleted = 0"):("(" + selection +  ") AND deleted = 0"), selectionArgs, null, null, sortOrder);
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
        value.remove("dateChange");
        value.remove("deleted");
        value.put("updated", 1);

        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        if (id != null) {
            return db.update("measurement", value, "_id = ?", new String[]{Long.toString(Long.valueOf(id))});
        }

        return db.update("measurement", value, selection, selectionArgs);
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
     * Marks the measurements and their reports as deleted instead of removing them
     *
     * @param selection implementation specific
     * @param selectionArgs implementation specific
     * @param id implementation specific
     * @return number of measurements marked as deleted
     */
    @Override
    public int providerDelete(String selection, String[] selectionArgs, String id){

        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        ReportDataSource reportDataSource = new ReportDataSource();

        values.put("deleted", 1);

        Cursor measurements = query(new String[]{"_id"}, selection, selectionArgs, null, id);

        while(measurements.moveToNext()){
            reportDataSource.update(values, "measurement = ?", new String[]{Long.toString(measurements.getLong(0))}, null);
        }

        measurements.close();

        values.clear();
        values.put("deleted", 1);

        if(id != null){
            return db.update("measurement", values, "_id = ?", new String[]{Long.toString(Long.valueOf(id))});
        }

        return db.update("measurement", values, selection, selectionArgs);
    }

    // database-functionality
    public Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder, String id){

        SQLiteDatabase db = databaseHelper.getReadableDatabase();

        if (id != null) {
            return db.query("measurement", projection, "_id = ?", new String[]{Long.toString(Long.valueOf(id))}, null, null, null);
        } else {
            return db.query("measurement", projection, selection, selectionArgs, null, null, null);
        }
    }

    public int update(ContentValues value, String selection, String[] selectionArgs, String id){

        value.remove("_id");

        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        if (id != null) {
            return db.update("measurement", value, "_id = ?", new String[]{Long.toString(Long.valueOf(id))});
        } else
            return db.update("measurement", value, selection, selectionArgs);
    }

    public long insert(ContentValues values){

        values.remove("_id");

        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        return  db.insert("measurement", null, values);
    }

    public int delete(String selection, String[] selectionArgs, String id){

        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        ReportDataSource reportDataSource = new ReportDataSource();

        Cursor measurements = query(new String[]{"_id"}, selection, selectionArgs, null, id);

        int ret = 0;
        while(measurements.moveToNext()){
            ret += reportDataSource.delete("measurement = ?", new String[]{Long.toString(measurements.getLong(0))}, null);
        }

        measurements.close();


        if(id != null){
            ret += db.delete("measurement", "_id = ?", new String[]{Long.toString(Long.valueOf(id))});

        }else{
            ret += db.delete("measurement", selection, selectionArgs);
        }

        return ret;
    }
}
