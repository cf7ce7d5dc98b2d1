/*
 * Brings local measurements and their reports into line with the server's list. onPerformSync
 * fetches the list only when forced or when local rows carry change flags. workOnList then
 * compares each listed measurement with the local row of the same uri: it pulls newer server
 * copies, deletes on the server what was deleted here, uploads local edits with their reports,
 * inserts unknown ones, and removes local rows the list no longer names. Each asynchronous request
 * adds to syncLock before it is queued and removes itself in its listener, so the caller's wait
 * covers all of them. Failures reach syncLock as exceptions.
 */
package de.pridevo.cloud.sync;

import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.pridevo.cloud.datasource.webservice.PridevoCloudApi;
import de.pridevo.cloud.provider.PrivateCloudContract.Measurement;
import de.pridevo.cloud.provider.PrivateCloudContract.Report;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeasurementSync extends AbstractChangeHashSync {
	private final static String TAG = MeasurementSync.class.getName();
	
    /**
     * Local content provider holding the measurement and report tables; every read and write,
     * including those made from response listeners, goes through it.
     */
    private ContentProviderClient provider;
    private PridevoCloudApi pridevoCloudApi;
    private RequestQueue requestQueue;
    
    public MeasurementSync(Context context, ContentProviderClient provider, PridevoCloudApi pridevoCloudApi) {
        this.provider = provider;
        this.pridevoCloudApi = pridevoCloudApi;
        // The queue is read once here, so the API's queue must already exist when this object is
        // built; SyncAdapter creates it and waits for it before constructing the syncs.
        this.requestQueue = this.pridevoCloudApi.getRequestQueue();
    }

	@Override
	public void onPerformSync(boolean forceSync) throws Exception {
		// Unless the sync is forced or local rows carry updated or deleted flags, nothing is
		// fetched.
		if (!forceSync && !isLocalChange()) return;
	
		// Hole die Liste aller Messungen
		syncLock.addRequest();
		// The error listener is this object, so a failed list request goes to its onErrorResponse,
		// as do the per-measurement requests below that pass this.
		final Request<JSONArray> request = pridevoCloudApi.getMeasurementListRequest(new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				workOnList(response);
				// removeRequest runs only after workOnList has added the requests it queues, so
				// the open count never drops to zero while those are pending and the waiting sync
				// thread is not released early.
				syncLock.removeRequest();
			}
		}, this);
		requestQueue.add(request);
	}
	
	private void workOnList(JSONArray jsonArray) {
		Cursor cursor = null;
		Cursor reportCursor = null;
		
		try {
			// Each entry must carry uri and dateChange; a missing key throws JSONException, which
			// ends the loop, skips the deletion of stale rows below and lands in syncLock through
			// the outer catch.
			for (int i = 0; i < jsonArray.length(); i++) {
	            final JSONObject jsonMeasurement = jsonArray.getJSONObject(i);
	            String uri = jsonMeasurement.getString("uri");
	            String dateChange = jsonMeasurement.getString("dateChange");
	            
	            String where = "uri = ?";
	            String[] whereArgs = new String[] { uri };
	            cursor = provider.query(Measurement.URI, null, where,  whereArgs, null);
	            if (cursor.moveToFirst()) {
	            	final long id = cursor.getLong(cursor.getColumnIndex("_id"));
	            	String localDateChange = cursor.getString(cursor.getColumnIndex("dateChange"));
	            	boolean isDeleted = cursor.getInt(cursor.getColumnIndex("deleted")) > 0; // Wert 0 und 1 
	            	// isUpdated also counts changed or deleted reports of this measurement, not
	            	// only the measurement row itself.
	            	boolean isUpdated = isUpdateFlag(id);
	            	
	            	// Row address for this id, kept for the delete listener and the upload error
	            	// listener, which run later on the queue's delivery thread.
	            	final Uri uriupdate = ContentUris.withAppendedId(Measurement.URI, id);
	            	
	            	// The cases are tried in order, so a newer server copy wins over a local
	            	// deletion or edit, and saveLocalFromRemote then clears both flags; a row that
	            	// is both deleted and updated is deleted on the server rather than uploaded.
	            	if (SyncHelper.isRemoteNewer(localDateChange, dateChange)) {
	            		// Fall 1: Bei Cloud neuer, dann lokale aktualisieren
	                    syncLock.addRequest();
	                    final Request<JSONObject> requestMeasurement = pridevoCloudApi.getMeasurementGetRequest(uri, new Response.Listener<JSONObject>() {
	                        @Override
	                        public void onResponse(JSONObject jsonObject) {
	                            try {
									// true because a local row with this uri exists, so it is
									// updated by uri instead of inserted.
									saveLocalFromRemote(jsonObject, true);
									syncCounter.numUpdates++;
								} catch (Exception e) {
									syncLock.addException(e);									
								} finally {
					            	syncLock.removeRequest();
								}
	                        }
	                    }, this);
	                    requestQueue.add(requestMeasurement);
	            	} else if (isDeleted) {
	            		// Fall 2: Messung bei Cloud löschen, danach lokal entfernen
	                    syncLock.addRequest();
	                    final Request<JSONArray> requestDelete = pridevoCloudApi.getMeasurementDeleteRequest(uri, new Response.Listener<JSONArray>() {
	                        @Override
	                        public void onResponse(JSONArray jsonArray) {
	                        	try {
	                        		// The local row goes only after the server confirmed the
	                        		// delete; if the request fails, the row keeps its deleted flag
	                        		// for a later sync.
	                        		provider.delete(uriupdate, null, null);
	                        		syncCounter.numDeletes++;
								} catch (Exception e) {
									syncLock.addException(e);									
								} finally {
					            	syncLock.removeRequest();
								}
	                        }
	                    }, this);
	                    requestQueue.add(requestDelete);
	            	} else if (isUpdated) {
	            		// Fall 3: Messung zu Cloud senden
	            		JSONObject jsonUpload = getMeasurementFrom(cursor);
	            		// Alle Reports der Messung holen, um mitzuschicken
	            		JSONArray jsonReports = new JSONArray();
	            		// Every report of the measurement is sent along, not only the changed
	            		// ones; a report deleted here is left out.
	            		reportCursor = provider.query(Report.URI, null, "measurement = ? AND deleted = 0", 
	            				new String[] { Long.toString(id) }, null);
	            		// The report cursor has its own variable so the finally block can close it
	            		// if building the upload throws midway.
	            		while (reportCursor.moveToNext()) {
	            			jsonReports.put(getReportFrom(reportCursor));
	            		}
	            		reportCursor.close();
	            		jsonUpload.put("reports", jsonReports);
	            		
	                    syncLock.addRequest();
	                    // The body wraps the fields under "measurement", giving {"measurement":
	                    // {completed, extra, signing, reports: [...]}}; JSONObject.put returns the
	                    // same object, so it can be passed inline.
	                    final Request<JSONObject> requestUpdate = pridevoCloudApi.getMeasurementUpdateRequest(uri, new JSONObject().put("measurement", jsonUpload), new Response.Listener<JSONObject>() {
	                        @Override
	                        public void onResponse(JSONObject jsonObject) {
	                        	try {
	                        		// The flags were cleared before sending; if an edit set them
	                        		// again while the upload was in flight, the server's answer is
	                        		// not written over it and the edit goes out on a later sync.
	                        		if (!isUpdateFlag(id)) {
	                        			saveLocalFromRemote(jsonObject, true);
	                        			syncCounter.numUpdates++;
	                        		}
								} catch (Exception e) {
									syncLock.addException(e);									
								} finally {
					            	syncLock.removeRequest();
								}
	                        }
	                    }, new Response.ErrorListener() {
	                        @Override
	                        public void onErrorResponse(VolleyError error) {
	                        	// The upload failed: the measurement is flagged again, so the next
	                        	// sync sends it once more.
	                        	try {
	                        		ContentValues values = new ContentValues();
	                        		values.put("updated", 1);
	                        		// Only the measurement row is flagged again; isUpdateFlag
	                        		// treats that as enough to upload it with all its reports next
	                        		// time.
	                        		provider.update(uriupdate, values, null, null);
	                        	} catch (RemoteException e) {
	                        		syncLock.addException(e);
	                        	}
	                        	MeasurementSync.this.onErrorResponse(error);
	                        }
	                    });
	                    // Flags are cleared before the request is queued, so any change made after
	                    // this point sets them again and is caught by the check in the success
	                    // listener.
	                    resetUpdateFlag(id);
	                    requestQueue.add(requestUpdate);
	            	}
	            } else {
	            	// Fall 4: Messung nicht vorhanden 
                    syncLock.addRequest();
                    final Request<JSONObject> requestMeasurement = pridevoCloudApi.getMeasurementGetRequest(uri, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            try {
    							// false because no local row has this uri, so the measurement and
    							// all its reports are inserted.
    							saveLocalFromRemote(jsonObject, false);
    							syncCounter.numInserts++;
    							// A measurement first seen here counts both as an insert and as
    							// new.
    							syncCounter.numNew++;
    						} catch (Exception e) {
    							syncLock.addException(e);
    						} finally {
    			            	syncLock.removeRequest();
    						}
                        }
                    }, this);
                    requestQueue.add(requestMeasurement);
	            }
	            cursor.close();
	        }
			
			/*
			 * Fall 5: Lokale Messungen löschen, die am Server nicht mehr
			 * existieren.
			 */
			String where = "";
			String whereMeasurements[] = new String[jsonArray.length()];
			for (int i = 0; i < jsonArray.length(); i++) {
				if (i == 0) {
					where += "?";
				} else {
					where += ",?";
				}
				whereMeasurements[i] = jsonArray.getJSONObject(i).getString("uri");
			}
			// One placeholder per listed uri: for uris A and B the selection is uri NOT IN (?,?)
			// with arguments [A, B], so the delete asks for every local row outside the list,
			// whatever its flags.
			String selection = "uri NOT IN (" + where + ")";
			// This runs at once, while requests queued in the loop may still be pending; those
			// concern listed uris only and so fall outside this filter. The returned row count is
			// added to the delete counter.
			syncCounter.numDeletes += provider.delete(Measurement.URI, selection, whereMeasurements);
		} catch (Exception e) {
			syncLock.addException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (reportCursor != null) {
				reportCursor.close();
			}
		}

        
	}
	
	/**
	 * Builds one upload entry from the report row under the cursor: the stored int flag becomes a
	 * boolean, with non-zero as true, and the row's uri goes under __identity.
	 */
	private JSONObject getReportFrom(Cursor cursor) throws JSONException {
		JSONObject jsonReport = new JSONObject();
		jsonReport.put("__identity", cursor.getString(cursor.getColumnIndex("uri")));
		jsonReport.put("requested", cursor.getInt(cursor.getColumnIndex("requested")) > 0);
		jsonReport.put("fieldContent", cursor.getString(cursor.getColumnIndex("fieldContent")));
		return jsonReport;
	}
	
	/**
	 * Only completed, extra and signing are uploaded; the other measurement columns come from the
	 * server and are never sent. completed is stored as an int and sent as a boolean.
	 */
	private JSONObject getMeasurementFrom(Cursor cursor) throws JSONException {
		JSONObject jsonMeasurement = new JSONObject();
		jsonMeasurement.put("completed", cursor.getInt(cursor.getColumnIndex("completed")) > 0);
		jsonMeasurement.put("extra", cursor.getString(cursor.getColumnIndex("extra")));
		jsonMeasurement.put("signing", cursor.getString(cursor.getColumnIndex("signing")));
		return jsonMeasurement;
	}
	
	/**
	 * Expects {"measurement": {...}} with a reports array. Every field read with getString or
	 * getBoolean must be present, or a JSONException stops the method before anything is written,
	 * since all parsing precedes the first write. With update false the measurement and its
	 * reports are inserted; with update true the row is matched by uri and its report set is
	 * replaced.
	 */
	private void saveLocalFromRemote(JSONObject jsonObject, boolean update) throws JSONException, RemoteException {
		/*
    	 * Parse values from remote measurement
    	 */
        ContentValues values = new ContentValues();
        JSONObject jsonMeasurement = jsonObject.getJSONObject("measurement");
        values.put("uri", jsonMeasurement.getString("uri"));
        // Rows written from the server copy carry no local change flags, so isLocalChange does
        // not treat them as pending.
        values.put("deleted", 0);
        values.put("updated", 0);
        values.put("dateChange", jsonMeasurement.getString("dateChange"));
        
        values.put("completed", jsonMeasurement.getBoolean("completed"));
        // Server fields name and serialnumber are stored under local columns with other names.
        values.put("bezeichnung", jsonMeasurement.getString("name"));
        values.put("seriennummer", jsonMeasurement.getString("serialnumber"));
        values.put("dateStart", jsonMeasurement.getString("dateStart"));
        values.put("dateStop", jsonMeasurement.getString("dateStop"));
        values.put("extra", SyncHelper.getString(jsonMeasurement, "extra"));
        values.put("deviceExtra1", SyncHelper.getString(jsonMeasurement, "deviceExtra1"));
        values.put("deviceExtra2", SyncHelper.getString(jsonMeasurement, "deviceExtra2"));
        values.put("signing", SyncHelper.getString(jsonMeasurement, "signing"));
        values.put("resultfield", jsonMeasurement.getString("resultfield"));
        
        JSONArray jsonReports = jsonMeasurement.getJSONArray("reports");
        ArrayList<ContentValues> valuesReports = new ArrayList<ContentValues>();
        for (int i = 0; i < jsonReports.length(); i++) {
        	JSONObject jsonReport = jsonReports.getJSONObject(i);
        	ContentValues reportValues = new ContentValues();
        	reportValues.put("uri", jsonReport.getString("uri"));
        	reportValues.put("updated", 0);
        	reportValues.put("deleted", 0);
        	reportValues.put("requested", jsonReport.getBoolean("requested") ? 1 : 0);
        	reportValues.put("fieldContent", jsonReport.getString("fieldContent"));
        	// Hole reportTemplate atribute aus aktueller Messung
    		JSONObject jsonReportTemplate = jsonReport.getJSONObject("reportTemplate");
    		// Template fields are copied onto each report row, so each row holds its template's
    		// name and descriptions.
    		reportValues.put("templateName", jsonReportTemplate.getString("name"));
    		reportValues.put("templateDescription", jsonReportTemplate.getString("description"));
    		reportValues.put("fieldDescription", jsonReportTemplate.getString("fieldDescription"));
        	valuesReports.add(reportValues);
        }
        
        long id = 0;
        if (!update) {
        	// Insert into local database
        	Uri uri = provider.insert(Measurement.URI, values);
        	// The provider returns the new row's uri; its last segment is taken as the row id that
        	// the reports link to.
        	id = Long.parseLong(uri.getLastPathSegment());
        } else {
            // First update Measurement record
            String where = "uri = ?";
            String[] whereArgs = new String[] { values.getAsString("uri") };
            // update returns only a count, so the id is read back by a second query on the same
            // uri.
            provider.update(Measurement.URI, values, where, whereArgs);

            // Then read the id of the measurement from database
    		String[] projection = new String[] {"_id"};
    		where = "uri = ?";
    		whereArgs = new String[] { values.getAsString("uri") };
    		Cursor c = provider.query(Measurement.URI, projection, where, whereArgs, null);
    		// If no row matches, id stays 0 and the reports below are linked to 0.
    		if (c.moveToFirst()) {
    			id = c.getLong(c.getColumnIndex("_id"));
    		}
    		c.close();
        }
        
        if (update) {
        	// Delete reports, that dont exist anymore in actual dataset if update
	        String where = "measurement = ?";
	        // Slot 0 holds the measurement id, the rest the server's report uris: for id 7 with
	        // reports R1 and R2 the filter is measurement = ? AND uri NOT IN (?,?) with [7, R1,
	        // R2], so only this measurement's reports that the server copy lacks are deleted.
	        String whereArgs[] = new String[valuesReports.size() + 1];
	        whereArgs[0] = Long.toString(id);
	        String whereNot = "";
	        for (int i = 0; i < valuesReports.size(); i++) {
	        	if (i == 0) {
	        		whereNot += "?";
	        	} else {
	        		whereNot += ",?";
	        	}
	        	whereArgs[i + 1] = valuesReports.get(i).getAsString("uri");
	        }
	        where += " AND uri NOT IN (" + whereNot + ")";
	        provider.delete(Report.URI, where, whereArgs);
        }
        
        // Insert or update each report of the measurement
        for (ContentValues value : valuesReports) {
        	// Each report is tied to the resolved id, on insert and on update alike.
        	value.put("measurement", id);
        	if (!update) {
        		// Measurement new
        		provider.insert(Report.URI, value);
        	} else {
        		// Update existing report or insert new one
                String where = "uri = ?";
                String[] whereArgs = new String[] { value.getAsString("uri") };
                // Reports are matched by uri alone; a count of 0 means no such row, so the report
                // is inserted, which adds reports the server gained for an existing measurement.
                long rows = provider.update(Report.URI, value, where, whereArgs);
                if (rows == 0) {
                	// Report wird neu angelegt
                	provider.insert(Report.URI, value);
                }
        	}
        }
    }

    /**
     * Clears the updated flag on the measurement and on all of its reports, and removes the reports
     * deleted here, which the upload leaves out. The same id argument serves all filters, since
     * reports refer to it through their measurement column.
     */
    private void resetUpdateFlag(final long id) throws RemoteException {
    	ContentValues values = new ContentValues();
        values.put("updated", 0);
        String where = "_id = ?";
        String whereArgs[] = new String[] { Long.toString(id) };
        provider.update(Measurement.URI, values, where, whereArgs);
        
        values.clear();
        values.put("updated", 0);
        where = "measurement= ?";
        provider.update(Report.URI, values, where, whereArgs);
        provider.delete(Report.URI, where + " AND deleted = 1", whereArgs);
    }

    /**
     * True when the measurement row has updated = 1 or any of its reports is updated or deleted;
     * the measurement's own deleted flag is left to the caller. moveToFirst serves as the
     * existence test, and both cursors are closed even if a query throws.
     */
    private boolean isUpdateFlag(final long id) throws RemoteException {
    	Cursor cursor = null;
    	Cursor reportCursor = null;
    	try {
    		// Check for update in each measurement
	        cursor = provider.query(Measurement.URI, null, "_id = ? AND updated = 1",
	        		new String[] { Long.toString(id) }, null);
	    	boolean measurementUpdated = cursor.moveToFirst(); 
	        
	        // Check for update in each report
	    	reportCursor = provider.query(Report.URI, null, "measurement = ? AND " + 
	    			"(updated = 1 OR deleted = 1)",
	    			new String[] { Long.toString(id) }, null);
	    	boolean reportUpdated = reportCursor.moveToFirst();
	    	
	    	return measurementUpdated || reportUpdated;
    	} finally {
    		if (cursor != null) cursor.close();
    		if (reportCursor != null) reportCursor.close();
    	}
    }

	/**
	 * Looks across all measurements and reports: any row with either flag set counts, so one
	 * edited report anywhere makes onPerformSync fetch the full list.
	 */
	@Override
	protected boolean isLocalChange() throws Exception {
		// Messung in veränderten content
        Cursor measurementCursor = provider.query(Measurement.URI, null, "updated = 1 OR deleted = 1", null, null);
        boolean measurementUpdated = measurementCursor.moveToFirst();
        measurementCursor.close();
        
        // Report in veränderten content
        Cursor reportCursor = provider.query(Report.URI, null, "updated = 1 OR deleted = 1", null, null);
        boolean reportUpdated = reportCursor.moveToFirst();
        reportCursor.close();
        
        return measurementUpdated || reportUpdated;
	}

	@Override
	public String getSummaryName() {
		// Key of this sync in the server's changeHash object and part of its stored preference
		// key, giving changehash_measurement.
		return "measurement";
	}

	@Override
	public String getSyncBroadcastExtraName() {
		// Intent extra under which SyncAdapter broadcasts this sync's counter.
		return "counterMeasurement";
	}
	
}
