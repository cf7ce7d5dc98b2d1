/*
 * Decides how the first account syncs. If Play Services are present and the default preference
 * "development" is unset, a missing cached registration id, or one recorded under another app
 * version, starts a background registration. That registration posts the new id to the server
 * through PridevoCloudApi, and its outcome picks the periodic sync interval. Without Play
 * Services, or in development mode, the normal interval is scheduled at once. reset clears the
 * cached id and reschedules the normal interval, and playServicesError offers the user a dialog
 * for recoverable Play Services problems.
 */
package de.pridevo.cloud.gcm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.pridevo.cloud.datasource.webservice.PridevoCloudApi;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers the first cloud.pridevo.de account for push messages and picks its periodic sync
 * interval. The registration id is cached together with the app version it was obtained under.
 */
public class GCMNotification {
	private static final String TAG = GCMNotification.class.getCanonicalName();

    /**
     * Request code handed to the error dialog; the result comes back to the activity's
     * onActivityResult with this value.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String PREFERENCES_REG_ID = "pridevo.cloud.gcm.registration_id";
    private static final String PREFERENCES_APP_VERSION = "pridevo.cloud.gcm.app_version";
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Both intervals evaluate to 1 * 60 * 5 = 300, which addPeriodicSync reads as seconds, so five
     * minutes.
     */
    private static final long TIME_INTERVAL_NORMAL = 1 * 60 * 5;
    private static final long TIME_INTERVAL_PUSH = 1 * 60 * 5;
    
    private final Context context;
	
	public GCMNotification(Context context) {
		this.context = context;
	}
	
	/**
	 * Returns false only when Play Services are missing or the development flag is set. It returns
	 * true when there is no account (after clearing the cached id), when registration starts, and
	 * when a valid cached id exists; in that last case no periodic sync is added.
	 */
	public boolean enable() {
		final AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType("cloud.pridevo.de");
		if (accounts != null && accounts.length > 0) {
			final Account account = accounts[0];
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			if (checkPlayServices() && !settings.getBoolean("development", false)) {
				String regid = getRegistrationId();
				if (regid == null) {
					// Registration and the POST block, so they run off the main thread, and enable
					// returns before they finish.
					new AsyncTask<Void, Void, Boolean>() {
						@Override
						protected Boolean doInBackground(Void... params) {
							GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
							try {
								String regid = gcm.register(SENDER_ID);
								JSONObject gcmidJsonObject = new JSONObject();
								gcmidJsonObject.put("registrationId", regid);
								PridevoCloudApi api = new PridevoCloudApi(context, account.name, accountManager.getPassword(account));
								RequestQueue queue = api.getRequestQueueGlobal();
								RequestFuture<JSONArray> future = RequestFuture.newFuture();
								queue.add(api.getGcmidPostRequest(gcmidJsonObject, future, future));
								
								// future.get() waits for the server's answer; the id is stored
								// only if one of the returned entries carries the same
								// registrationId.
								JSONArray response = future.get();
								for (int i = 0; i < response.length(); ++i) {
									JSONObject gcmidJsonObjectResponse = response.getJSONObject(i);
									String regidResponse = gcmidJsonObjectResponse.getString("registrationId");
									if (regidResponse.equals(regid)) {
										storeRegistrationId(regid);
									}
								}

				    			return true;
							} catch (Exception ex) {
								// Any failure clears the cached id, so the next enable call
								// registers again.
								storeRegistrationId(null);
								ex.printStackTrace();
								return false;
							}
						}
						@Override
						protected void onPostExecute(Boolean result) {
							Bundle bundle = new Bundle();
							// onPostExecute runs on the main thread; true selects
							// TIME_INTERVAL_PUSH and false selects TIME_INTERVAL_NORMAL.
							if (result) {
								ContentResolver.addPeriodicSync(account, "de.pridevo.cloud.provider", bundle, TIME_INTERVAL_PUSH);
							}
							else
								ContentResolver.addPeriodicSync(account, "de.pridevo.cloud.provider", bundle, TIME_INTERVAL_NORMAL);
						}
					}.execute();
					return true;
				}
			} else {
				ContentResolver.addPeriodicSync(account, "de.pridevo.cloud.provider", new Bundle(), TIME_INTERVAL_NORMAL);
				return false;
			}
		}
		else
			storeRegistrationId(null);
		return true;
	}
	
	public void reset() {
		storeRegistrationId(null);
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType("cloud.pridevo.de");
		if (accounts != null && accounts.length > 0) {
			final Account account = accounts[0];
			ContentResolver.addPeriodicSync(account, "de.pridevo.cloud.provider", new Bundle(), TIME_INTERVAL_NORMAL);
		}
	}
	
	public void playServicesError(Activity activity) {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
		}
	}

	/**
	 * Checks availability only; unlike playServicesError it never shows a dialog.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (resultCode != ConnectionResult.SUCCESS) {
			return false;
		}
		return true;
	}

	private String getRegistrationId() {
		// The id lives in a preferences file named after this class, separate from the default
		// preferences that enable reads the development flag from.
		SharedPreferences prefs = context.getSharedPreferences(GCMNotification.class.getCanonicalName(), Context.MODE_PRIVATE);
		String registrationId = prefs.getString(PREFERENCES_REG_ID, null);
		if (registrationId == null || registrationId.isEmpty()) {
			return null;
		}
		
		String registeredVersion = prefs.getString(PREFERENCES_APP_VERSION, null);
		String currentVersion = getAppVersion();
		// An id recorded under another versionName counts as missing: a stored "1.2" against a
		// current "1.3" returns null, and enable registers again.
		if (registeredVersion == null || !registeredVersion.equals(currentVersion)) {
			return null;
		}
		return registrationId;
	}
	
	private void storeRegistrationId(String regid) {
	    SharedPreferences prefs = context.getSharedPreferences(GCMNotification.class.getCanonicalName(), Context.MODE_PRIVATE);
	    String appVersion = getAppVersion();
	    SharedPreferences.Editor editor = prefs.edit();
	    // putString with null removes the key, which is how storeRegistrationId(null) clears the
	    // cache; commit writes synchronously before returning.
	    editor.putString(PREFERENCES_REG_ID, regid);
	    editor.putString(PREFERENCES_APP_VERSION, appVersion);
	    editor.commit();
	}
	
	private String getAppVersion() {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// Returns null if the package lookup fails; a null version never matches in
			// getRegistrationId, because a null stored version returns null there.
			return packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
