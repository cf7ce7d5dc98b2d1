/*
 * Runs one sync pass for an account against the cloud. It fetches an auth token and starts a
 * looper thread on which the request queue is created. It then fetches the summary through a
 * blocking future and hands its parts to the user-preference sync and to each change-hash sync. A
 * shared SyncLock counts open requests and collects their exceptions; the sync thread waits on it,
 * folds errors and counters into the SyncResult, stores the server's change hashes on success,
 * shuts down the queue and looper, and broadcasts the counters.
 */
package de.pridevo.cloud.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;

import de.pridevo.cloud.datasource.webservice.PridevoCloudApi;
import de.pridevo.cloudcontract.CloudContract;

import java.io.IOException;
import java.text.ParseException;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Define a sync adapter for the app.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
	private final static String TAG = SyncAdapter.class.getName();

	/**
	 * Prefix of the preference key holding the last stored change hash of each sync, for example
	 * changehash_measurement.
	 */
	private static final String PREF_CHANGEHASH = "changehash_";
	
	private final AccountManager accountManager;

	public SyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		accountManager = AccountManager.get(context);
	}

	public SyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
		super(context, autoInitialize, allowParallelSyncs);
		accountManager = AccountManager.get(context);
	}

	/**
	 * Synchronize all data of the given account with the cloud and broadcast
	 * the sync counters afterwards.
	 */
	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, 
			ContentProviderClient provider, SyncResult result) {
		Intent intent = new Intent("de.pridevo.sync.intent.Broadcast");
		
		String userName = account.name;
		String authToken = null;
		// The queue and the looper thread that delivers its responses serve this run only.
		final Looper[] queueLooper = new Looper[1];
		RequestQueue requestQueue = null;
		try {
			Log.i(TAG, "onPerformSync");
			authToken = accountManager.blockingGetAuthToken(account, "cloud.pridevo.de", true);
			// A null token ends the run at once; the finally block still runs with nothing to
			// stop, and no broadcast is sent.
			if (authToken == null) return;
			
			final SyncLock syncLock = new SyncLock();
			final PridevoCloudApi pridevoCloudApi = new PridevoCloudApi(getContext(), userName, authToken);
			
			// Erstelle eine RequestQueue in einem separaten Thread mit eigenem Looper
			syncLock.addRequest();
			new Thread(new Runnable() {
			    public void run() {
			        Looper.prepare();
			        queueLooper[0] = Looper.myLooper();

			        // Create RequestQueue and set handler of current thread as delivery handler
			        pridevoCloudApi.createRequestQueue(new Handler(Looper.myLooper()));
			        
					// RequestQueue ist bereit
					syncLock.removeRequest();

			        // loop blocks this thread until the looper is quit in the finally block; the
			        // queue was given a handler on this looper, so responses are handled here.
			        Looper.loop();
			    }
			}).start();
			syncLock.waitRequestsFinished();
			
			Vector<AbstractChangeHashSync> syncs = new Vector<AbstractChangeHashSync>();
			syncs.add(new MeasurementSync(getContext(), provider, pridevoCloudApi));
			syncs.add(new MeasurementArchivSync(getContext(), provider, pridevoCloudApi));
			syncs.add(new DeviceMemorySync(getContext(), pridevoCloudApi));

			// Hole Summary
			requestQueue = pridevoCloudApi.getRequestQueue();
			RequestFuture<JSONObject> future = RequestFuture.newFuture();
			Request<JSONObject> request = pridevoCloudApi.getSummaryGetRequest(future, future);
			requestQueue.add(request);
			// Blocks the sync thread while the response is handled on the looper thread, which
			// completes the future; a failed request surfaces as ExecutionException, sorted in
			// handleException.
			JSONObject jsonObject = future.get();
			JSONObject jsonSummary = jsonObject.getJSONObject("summary");
			
			// Synchronisiere UserPreferenz
			new UserPreferencesSync(getContext(), jsonSummary, pridevoCloudApi).sync(syncLock);
			
			JSONObject jsonChangeHash = jsonSummary.getJSONObject("changeHash");
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
			for (AbstractChangeHashSync sync : syncs) {
				String hash = pref.getString(PREF_CHANGEHASH + sync.getSummaryName(), null);
				String newhash = jsonChangeHash.optString(sync.getSummaryName(), null);
				// A sync is forced when it has no summary name, when no hash is stored yet, or
				// when the stored hash differs from the server's: stored a1 and server b2 force
				// it, while equal hashes pass false.
				sync.sync(syncLock, sync.getSummaryName() == null || !TextUtils.equals(hash, newhash) || hash == null);
			}

			// Warte auf alle Requests
			while (true) {
		        try {
		        	// Each call throws at most one queued exception, so the loop records one per
		        	// pass and waits again until a call returns normally.
		        	syncLock.waitRequestsFinished();
		        	break;
		        } catch (Exception e) {
		        	handleException(e, result);
		        }
			}
			for (AbstractChangeHashSync sync : syncs) {
				intent.putExtra(sync.getSyncBroadcastExtraName(), sync.getSyncCounter());
				// The server's hash is stored only after all requests finished without error; an
				// absent hash stores null, which forces a sync next time.
				if (sync.getSummaryName() != null && !result.hasError()) {
					String newhash = jsonChangeHash.optString(sync.getSummaryName(), null);
					pref.edit().putString(PREF_CHANGEHASH + sync.getSummaryName(), newhash).commit();
				}
				addTo(result, sync.getSyncCounter());
			}
		} catch(Exception e) {
			handleException(e, result);
		} finally {
			// Stopping the queue and quitting the looper let the looper thread end; without this
			// it would keep running after the pass.
			if (requestQueue != null)
				requestQueue.stop();
			if (queueLooper[0] != null)
				queueLooper[0].quit();
		}
		Log.i(TAG, "sync result: " + result.toString());
		// An authentication failure invalidates the token so the next run asks the account manager
		// for a new one; errors while doing so are ignored.
		if (result.stats.numAuthExceptions > 0) {
			try {
				accountManager.invalidateAuthToken("cloud.pridevo.de", authToken);
			} catch (Exception e2) {
				// Ignoriere
			}
		}
		getContext().sendBroadcast(intent);
	}
	
	/**
	 * Rethrowing lets the catch clauses sort the exception by type into the SyncResult counters.
	 * RemoteException is only logged, and an ExecutionException whose cause is not a VolleyError
	 * counts nothing.
	 */
	private void handleException (Exception e, SyncResult result) {
		try {
			throw e;
		} catch (JSONException e1) {
			Log.e(TAG, "JSONException", e1);
            result.stats.numParseExceptions++;
		} catch (ParseException e1) {
			Log.e(TAG, "ParseException", e1);
            result.stats.numParseExceptions++;
		} catch (InterruptedException e1) {
			Log.e(TAG, "InterruptedException", e1);
			result.stats.numIoExceptions++;
		} catch (IOException e1) {
			Log.e(TAG, "IOException", e1);
            result.stats.numIoExceptions++;
        } catch (SQLiteException e1) {
        	Log.e(TAG, "SQLiteException", e1);
        	result.databaseError = true;
		} catch (RemoteException e1) {
			Log.e(TAG, "RemoteException", e1);
		} catch (ExecutionException executionException) {
			Throwable e1 = executionException.getCause();
			if (e1 instanceof VolleyError) {
				VolleyError volleyError = (VolleyError) e1;
				// Volley errors split by cause: a JSON parse cause counts as a parse error, a
				// missing network response as a network error, status 401 as an auth error, and
				// any other status as an I/O error.
				if (e1.getCause() instanceof JSONException) {
					Log.e(TAG, "JSONException", executionException);
		            result.stats.numParseExceptions++;
				} else if (volleyError.networkResponse == null) {
					Log.e(TAG, "Network Error");
		            result.stats.numIoExceptions++;
		        } else if (volleyError.networkResponse.statusCode == 401) {
					Log.e(TAG, "Authentication Error");
		            result.stats.numAuthExceptions++;
		        } else {
					Log.e(TAG, "Internet Error");
		            result.stats.numIoExceptions++;
		        }
			}
		} catch (Exception e1) {
			Log.e(TAG, "Exception", e1);
            result.stats.numIoExceptions++;
		}
	}

	/**
	 * Adds the counter's fields to the result's stats and returns the same result; numNew is not
	 * added and reaches receivers only through the broadcast extra.
	 */
	public SyncResult addTo(SyncResult result, CloudContract.SyncCounter syncCounter) {
		result.stats.numEntries += syncCounter.numEntries;
		result.stats.numInserts += syncCounter.numInserts;
		result.stats.numUpdates += syncCounter.numUpdates;
		result.stats.numDeletes += syncCounter.numDeletes;
		result.stats.numSkippedEntries += syncCounter.numSkippedEntries;
		return result;
	}
}
