package de.pridevo.cloud.provider;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Provider operations that take no Uri. Implementations get only the values and selection parts
 * passed to each call.
 */
public interface ProviderInterface {

    public long providerInsert(ContentValues values);

    public int providerUpdate(ContentValues values, String s, String[] strings, String match);

    public int providerDelete(String match, String[] strings, String selection);

    public Cursor providerQuery(String[] strings, String s, String[] strings2, String o, String sortOrder);
}
