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
        // Each failed request records the error on the lock and then releases its own addRequest
        // slot, so the waiter still sees the error when this was the last open request.
        syncLock.addException(error);
        syncLock.removeRequest();
    }
}
