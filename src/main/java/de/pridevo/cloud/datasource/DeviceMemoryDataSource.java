package de.pridevo.cloud.datasource;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import de.pridevo.cloud.datasource.database.DatabaseHelper;
import de.pridevo.cloud.provider.ProviderInterface;
import de.pridevo.cloud.sync.DeviceMemorySync;
import de.pridevo.cloudcontract.DeviceMemoryHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

/**
 * Represents a Datasource instance. It contains the specifics of the datasource.
 */
public class DeviceMemoryDataSource implements ProviderInterface{

    /**
     * Holds the database helper for the actual database
     */
    private DatabaseHelper databaseHelper;

    private Context context;



    /**
     * Constructor for the dataSource object
     */
    public DeviceMemoryDataSource(Context context){
        this.context = context;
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
            return db.query("devicememory", projection, "_id = ?", new String[]{Long.toString(Long.valueOf(id))}, null, null, sortOrder);
        } else {
            return db.query("devicememory", projection, selection, selectionArgs, null, null, sortOrder);
        }
    }

    /**
     * Update of a single entry. If syncNeeded is set and an account exists, the file is copied
     * to the sync folder and a synchronization is requested.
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
        value.remove("_data");
        value.remove("uri");
        value.remove("seriennummer");


        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        Boolean syncNeeded = value.getAsBoolean("syncNeeded");

        int ret = 0;

        if(syncNeeded != null && syncNeeded){

            if(id == null) throw new IllegalArgumentException("Only one entry can be selected per call for synchronization");

            AccountManager accountManager = AccountManager.get(context);
            Account[] accounts = accountManager.getAccountsByType("cloud.pridevo.de");

            if(accounts != null && accounts.length > 0){
                value.remove("syncNeeded");
                Cursor cursor = providerQuery(new String[]{"_data"}, null, null, null, id);

                if(!cursor.moveToFirst()){
                    cursor.close();
                    throw new IllegalArgumentException("No such file");
                }
                File file = new File(cursor.getString(cursor.getColumnIndex("_data")));
                cursor.close();

                File target = new File(DeviceMemorySync.getFolder(context).getAbsolutePath() + File.separator + UUID.randomUUID().toString()  + ".ebtm");
                try {
                    DeviceMemoryHelper.copyFile(file, target);
                } catch (FileNotFoundException e) {
                    throw new IllegalArgumentException("No such file");
                }
                ContentResolver.requestSync(null, "de.pridevo.cloud.provider", new Bundle());
            }

        }




        // selektionen wurden nicht berücksichtigt
        if(id != null){

            if(value.size() == 0) return 0;
            ret = db.update("devicememory", value, "_id = ?", new String[]{Long.toString(Long.valueOf(id))});
        }
        return ret;

     }

    /**
     * Database implementation of insert, creating the file for the serial number
     *
     */
    @Override
    public long providerInsert(ContentValues values){

        values.remove("_id");
        values.remove("uri");
        values.remove("syncNeeded");


        String seriennummer = values.getAsString("seriennummer");
        if(seriennummer == null) throw new IllegalArgumentException("There ist no serialnumber!");

        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        Cursor cursor = db.query("devicememory", new String[]{"seriennummer"}, "seriennummer = ?", new String[] { seriennummer}, null, null, null);
        boolean ret = cursor.moveToFirst();
        cursor.close();

        if(ret) throw new IllegalArgumentException("There ist already such a serialnumber!");


        String file = context.getExternalFilesDir(null) + File.separator + "devicememory" + File.separator + seriennummer + ".ebtm";

        try{

            File memoryFile = new File(file);
            String folder = new File(context.getExternalFilesDir(null) + File.separator + "devicememory").getCanonicalPath();
            if(!memoryFile.getCanonicalPath().startsWith(folder + File.separator)){
                throw new IllegalArgumentException("Invalid serialnumber!");
            }
            memoryFile.getParentFile().mkdir();
            memoryFile.createNewFile();
        }catch(IOException exception){
            throw new IllegalArgumentException("It is not possible to create this file!");
        }

        values.put("_data", file);

        return db.insert("devicememory", null, values);
    }

    /**
     * Database implementation of delete, also removing the files of the deleted entries
     *
     * @param selection implementation specific
     * @param selectionArgs implementation specific
     * @param id implementation specific
     * @return number of rows deleted
     */
    @Override
    public int providerDelete(String selection, String[] selectionArgs, String id){

        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        if(id != null){
            selection = "_id = ?";
            selectionArgs = new String[]{Long.toString(Long.valueOf(id))};
        }

        Cursor cursor = db.query("devicememory", new String[]{"_data"}, selection, selectionArgs, null, null, null);

        while(cursor.moveToNext()){
            File file = new File(cursor.getString(0));
            if(file.exists())
            file.delete();
        }
        cursor.close();

        return db.delete("devicememory", selection, selectionArgs);
    }

    public ParcelFileDescriptor openFileHelper(String id) throws FileNotFoundException{



        Cursor cursor = providerQuery(new String[]{"_data"}, null, null, null, id);

        if(!cursor.moveToFirst()){
            cursor.close();
            throw new FileNotFoundException("No entry");
        }
        String path = cursor.getString(cursor.getColumnIndex("_data"));
        cursor.close();

        File file = new File(path);
        if(file.exists())return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
        throw new FileNotFoundException("No file exists");

    }
}
