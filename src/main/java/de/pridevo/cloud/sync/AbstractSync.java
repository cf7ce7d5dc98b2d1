package de.pridevo.cloud.sync;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Shared Volley error listener for all sync requests.
 */
public abstract class AbstractSync implements Response.ErrorListener {

    private static final String TAG = AbstractSync.class.getCanonicalName();
    
    protected SyncLock syncLock;
    
    @Override
    public void onErrorResponse(VolleyError error) {
        // Each failed request releases its own addRequest slot and records the error on the lock.
        syncLock.removeRequest();
        syncLock.addException(error);
    }
}
