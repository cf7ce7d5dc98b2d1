/*
 * Declares insert, update, delete and query operations that work on ContentValues, selections and
 * cursors. Update, delete and query also take an id string alongside the selection.
 */
package de.pridevo.cloud.provider;

import android.content.ContentValues;
import android.database.Cursor;

public interface ProviderInterface {

    public long providerInsert(ContentValues values);

    public int providerUpdate(ContentValues values, String selection, String[] selectionArgs, String id);

    public int providerDelete(String selection, String[] selectionArgs, String id);

    public Cursor providerQuery(String[] projection, String selection, String[] selectionArgs, String sortOrder, String id);
}
