/*
 * Mirrors the server's measurement archive into a local content provider table keyed by uri. A
 * forced sync fetches the remote list. workOnList then compares each entry's dateChange with the
 * local row, queues a detail request for entries that are missing locally or newer remotely, and
 * deletes local rows whose uri is absent from the list. getFrom turns detail responses into
 * ContentValues, which are inserted or updated, and the counts go into syncCounter. Every queued
 * request takes a lock slot first and frees it in its listener or in the inherited error handler,
 * and failures are collected on the lock instead of thrown.
 */
package de.pridevo.cloud.sync;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;

import de.pridevo.cloud.datasource.webservice.PridevoCloudApi;
import de.pridevo.cloud.provider.PrivateCloudContract;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeasurementArchivSync extends AbstractChangeHashSync {

    private static final String TAG = MeasurementArchivSync.class.getCanonicalName();

    private ContentProviderClient provider;
    private PridevoCloudApi pridevoCloudApi;
    private RequestQueue requestQueue;

    public MeasurementArchivSync(Context context, ContentProviderClient provider, PridevoCloudApi pridevoCloudApi) {
        this.provider = provider;
        this.pridevoCloudApi = pridevoCloudApi;
        // The queue is taken once here and reused for the list request and for every detail
        // request.
        requestQueue = this.pridevoCloudApi.getRequestQueue();
    }

    @Override
    public void onPerformSync(boolean forceSync) throws Exception {
        // isLocalChange always returns false here, so the list is fetched only on a forced sync.
        if(forceSync || isLocalChange()) {
            syncLock.addRequest();
            Request<JSONArray> measurementArchivListRequest = pridevoCloudApi.getMeasurementArchivListRequest(0, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    // removeRequest runs only after workOnList returns, so the list request's slot
                    // stays held while the detail requests add their own slots. Without this order
                    // the open count could reach zero before all detail downloads are registered.
                    workOnList(response);
                    syncLock.removeRequest();
                }
            }, this);
            requestQueue.add(measurementArchivListRequest);
        }
    }

    /**
     * Runs on the list response. Each entry needs a uri and a dateChange string. A missing key
     * throws JSONException, which is recorded on the lock and ends the loop, so later entries and
     * the deletion step are skipped.
     */
    private void workOnList(JSONArray measurementArchivArray) {
        Cursor cursor = null;
        try {
            for (int i = 0; i < measurementArchivArray.length(); i++) {
                final JSONObject difference = measurementArchivArray.getJSONObject(i);
                final String uri = difference.getString("uri");
                final String dateChange = difference.getString("dateChange");
                String column = "uri";
                String selection = column + " = ?";
                String[] selectionArgs = {uri};
                // Looks up the local row with the same uri; only the first match is used.
                cursor = provider.query(PrivateCloudContract.MeasurementArchiv.URI, null, selection, selectionArgs, null);
                if (cursor.moveToFirst()) {
                    final long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    // When SyncHelper does not report the remote copy as newer, the local row is
                    // kept and no request is queued. The row id is captured as final for the
                    // listener.
                    if (SyncHelper.isRemoteNewer(cursor.getString(cursor.getColumnIndex("dateChange")), dateChange)) {
                        syncLock.addRequest();
                        Request<JSONObject> measurementArchivRequest = pridevoCloudApi.getMeasurementArchivRequest(uri, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // finally frees the slot even if something escapes itemUpdate,
                                // which already records its own errors.
                                try {
                                    itemUpdate(response, id);
                                } catch (Exception e) {
                                    syncLock.addException(e);
                                } finally {
                                    syncLock.removeRequest();
                                }
                            }
                        }, MeasurementArchivSync.this);
                        requestQueue.add(measurementArchivRequest);
                    }
                } else {
                    // No local row has this uri, so the full record is downloaded and inserted.
                    syncLock.addRequest();
                    Request<JSONObject> measurementArchivRequest = pridevoCloudApi.getMeasurementArchivRequest(uri, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // itemInsert catches and records its own exceptions, so removeRequest
                            // on the next line is still reached after a failed insert.
                            itemInsert(response);
                            syncLock.removeRequest();
                        }
                    }, MeasurementArchivSync.this);
                    requestQueue.add(measurementArchivRequest);
                }
                // Closing the cursor for each entry keeps only one cursor open at a time. The
                // finally block covers a cursor left open when an exception breaks the loop.
                cursor.close();
            }

            // Delete local items that are no longer on the server
            String selection = "";
            // Builds one placeholder per list entry. For example, three entries give the selection
            // uri NOT IN (?,?,?) with their three uris as arguments, and an empty list gives uri
            // NOT IN ().
            String[] selectionArgs = new String[measurementArchivArray.length()];
            for (int i = 0; i < measurementArchivArray.length(); i++) {
                if (i == 0) {
                    selection += "?";
                } else {
                    selection += ",?";
                }

                selectionArgs[i] = measurementArchivArray.getJSONObject(i).getString("uri");
            }

            selection = "uri NOT IN (" + selection + ")";
            // This delete runs at once, while detail requests may still be in flight. Those
            // pending inserts are not affected, because their uris are in the list. The provider's
            // returned row count is added to numDeletes.
            syncCounter.numDeletes += provider.delete(PrivateCloudContract.MeasurementArchiv.URI, selection, selectionArgs);
        } catch (Exception e) {
            syncLock.addException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Inserts the record found under the response's measurement key and counts it both as an
     * insert and as new. Errors are stored on the lock rather than thrown.
     */
    private void itemInsert(JSONObject measurementArchivJson) {
        try {
            ContentValues contentValues = getFrom(measurementArchivJson.getJSONObject("measurement"));

            provider.insert(PrivateCloudContract.MeasurementArchiv.URI, contentValues);

            syncCounter.numInserts++;
            syncCounter.numNew++;
        } catch (Exception e) {
            syncLock.addException(e);
        }
    }

    private void itemUpdate(JSONObject measurementArchivJson, long id) {
        try {
            // The row id from the earlier query is appended to the table URI, so the update
            // targets that one row without a selection.
            Uri uri = Uri.withAppendedPath(PrivateCloudContract.MeasurementArchiv.URI, Long.toString(id));
            ContentValues contentValues = getFrom(measurementArchivJson.getJSONObject("measurement"));

            provider.update(uri, contentValues, null, null);

            syncCounter.numUpdates++;
        } catch (Exception e) {
            syncLock.addException(e);
        }
    }

    /**
     * Flattens one archive record. Top-level fields are copied by name, and the nested mandator,
     * employee, deviceType, measurementType and reportTemplate objects become prefixed columns
     * such as mandatorUri or employeeName. getString throws JSONException when a required key is
     * missing, which aborts the whole record.
     */
    public static ContentValues getFrom(JSONObject item) throws JSONException {
        ContentValues contentValues = new ContentValues();
        contentValues.put("uri", item.getString("uri"));
        contentValues.put("dateCreate", item.getString("dateCreate"));
        contentValues.put("dateChange", item.getString("dateChange"));

        JSONObject mandator = item.getJSONObject("mandator");
        contentValues.put("mandatorUri", mandator.getString("uri"));
        contentValues.put("mandatorFirma", mandator.getString("firma"));
        contentValues.put("mandatorAlias", mandator.getString("alias"));
        JSONObject employee = item.getJSONObject("employee");
        contentValues.put("employeeUri", employee.getString("uri"));
        contentValues.put("employeeName", employee.getString("name"));
        contentValues.put("employeeAlias", employee.getString("alias"));
        JSONObject deviceType = item.getJSONObject("deviceType");
        contentValues.put("deviceTypeUri", deviceType.getString("uri"));
        contentValues.put("deviceTypeName", deviceType.getString("name"));
        contentValues.put("deviceTypeDescription", deviceType.getString("description"));
        JSONObject measurementType = item.getJSONObject("measurementType");
        contentValues.put("measurementTypeUri", measurementType.getString("uri"));
        contentValues.put("measurementTypeName", measurementType.getString("name"));
        contentValues.put("measurementTypeDescription", measurementType.getString("description"));
        JSONObject reportTemplate = item.getJSONObject("reportTemplate");
        contentValues.put("reportTemplateUri", reportTemplate.getString("uri"));
        contentValues.put("reportTemplateName", reportTemplate.getString("name"));
        contentValues.put("reportTemplateDescription", reportTemplate.getString("description"));
        // The JSON key and the column name differ here and at the ressource key below:
        // measurementuri feeds measurementUri and ressource feeds resource.
        contentValues.put("measurementUri", item.getString("measurementuri"));
        contentValues.put("bezeichnung", item.getString("bezeichnung"));
        contentValues.put("seriennummer", item.getString("seriennummer"));
        contentValues.put("dateStart", item.getString("dateStart"));
        contentValues.put("dateStop", item.getString("dateStop"));
        contentValues.put("extra", SyncHelper.getString(item, "extra"));
        contentValues.put("deviceExtra1", SyncHelper.getString(item, "deviceExtra1"));
        contentValues.put("deviceExtra2", SyncHelper.getString(item, "deviceExtra2"));
        contentValues.put("field", item.getString("field"));
        contentValues.put("resultfield", item.getString("resultfield"));
        contentValues.put("resource", item.getString("ressource"));
        return contentValues;
    }

    @Override
    public String getSummaryName() {
        return "measurementArchiv";
    }

    @Override
    public String getSyncBroadcastExtraName() {
        return "counterMeasurementArchiv";
    }

    @Override
    protected boolean isLocalChange() throws Exception {
        return false;
    }

}
