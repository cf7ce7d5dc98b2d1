/*
 * Static helpers for the sync classes: comparing change timestamps in one fixed pattern with a
 * numeric zone offset, reading optional JSON strings, and asking for a sync of every account of
 * the app's type.
 */
package de.pridevo.cloud.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncHelper {

	/**
	 * A null local timestamp lets the server win; otherwise the server wins only when strictly
	 * later, so equal instants return false. A string that does not fit the pattern throws
	 * ParseException.
	 */
	public static boolean isRemoteNewer(String localDateChange, String remoteDateChange) throws ParseException {
		// Ohne lokales Datum gilt die Cloud als neuer
		if (localDateChange == null) {
			return true;
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.GERMAN);
			Date localDate = sdf.parse(localDateChange);
			Date remoteDate = sdf.parse(remoteDateChange);
			if (remoteDate.after(localDate)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isUnequal(String localDateChange, String remoteDateChange) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.GERMAN);
		Date localDate = sdf.parse(localDateChange);
		Date remoteDate = sdf.parse(remoteDateChange);
		// True for a difference in either direction.
		if (remoteDate.compareTo(localDate) != 0) {
			return true;
		}
		return false;
	}

	public static String getString(JSONObject object, String name) throws JSONException {
		// isNull is true for a missing key and for JSON null, so both give null rather than an
		// exception.
		if (!object.isNull(name)) {
			return object.getString(name);
		}
		return null;
	}
	
	public static void requestSync(Context context) {
		// Für alle Accounts eine Synchronisation anfordern
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType("cloud.pridevo.de");
		if (accounts != null) {
			for (Account account : accounts) {
				Bundle settingsBundle = new Bundle();
				// Each account of this type gets a sync request for the provider authority, with
				// no extras.
				ContentResolver.requestSync(account, "de.pridevo.cloud.provider", settingsBundle);
			}
		}
	}

}
