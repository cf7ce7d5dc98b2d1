/*
 * Keeps a process-wide static cache of app settings held in the default SharedPreferences. read
 * loads every field and must run before the getters return stored values. Until then, fields hold
 * Java defaults of null and false. read also writes the installed version name and package name
 * whenever the stored version differs. The setters commit one key and then update the matching
 * field, so the cache and storage stay in step. The settings fragments call read when they are
 * destroyed.
 */
package de.pridevo.ir.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;

public class Preferences {
	
	/**
	 * These key strings are also used by the settings fragments in findPreference, so changing one
	 * breaks that link.
	 */
	protected static final String VERSION 				= "version";
	protected static final String PACKAGENAME			= "packagename";
	protected static final String EMAILENABLE			= "emailenable";
	protected static final String EMAILADDRESS			= "emailaddress";
	protected static final String EMAILSUBJECT			= "emailsubject";
	protected static final String LASTBTDEVICE			= "lastbtdevice";
	protected static final String AUTODISABLE			= "autodisable";
	protected static final String NOTIFICATIONENABLE	= "notificationenable";
	protected static final String VIBRATEENABLE			= "vibrateenable";
	protected static final String DEVELOPMENT			= "development";
	
	/**
	 * Static fields are shared by all callers and hold stored values only after read.
	 */
	private static String	version;
	private static String	packagename;
	private static boolean	emailenable;
	private static String	emailaddress;
	private static String	emailsubject;
	private static String	lastbtdevice;
	private static boolean	autodisable;
	private static boolean	notificationenable;
	private static boolean	vibrateenable;
	private static boolean	development;
	private static String	employeeName;
	private static String	mandatorFirma;
	private static String	mandatorLogo;

	public static void read(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Null when no version has been stored yet, as on first run.
		version = preferences.getString(Preferences.VERSION, null);
		try {
			String tmpPackageName = context.getPackageName();
			// versionName of the installed package; flag 0 requests no extra package details.
			String tmpVersion = context.getPackageManager().getPackageInfo( tmpPackageName, 0 ).versionName;
			// Writes only on change. For example, stored "1.0" and installed "1.1" rewrite both
			// keys, while equal values write nothing. TextUtils.equals also accepts null.
			if (version == null || !TextUtils.equals( version, tmpVersion)) {
				preferences.edit().putString(Preferences.VERSION, tmpVersion).putString(Preferences.PACKAGENAME, tmpPackageName).commit();
			}
		} catch (PackageManager.NameNotFoundException e) {}
		
		// If the package lookup failed before anything was stored, packagename stays null.
		packagename = preferences.getString(Preferences.PACKAGENAME, null);
		// Defaults when unset: email, notification and vibration are on; autodisable and
		// development are off.
		emailenable = preferences.getBoolean(Preferences.EMAILENABLE, true);
		emailaddress = preferences.getString(Preferences.EMAILADDRESS, null);
		emailsubject = preferences.getString(Preferences.EMAILSUBJECT, null);
		lastbtdevice = preferences.getString(Preferences.LASTBTDEVICE, null);
		autodisable = preferences.getBoolean(Preferences.AUTODISABLE, false);
		notificationenable = preferences.getBoolean(Preferences.NOTIFICATIONENABLE, true);
		vibrateenable = preferences.getBoolean(Preferences.VIBRATEENABLE, true);
		development = preferences.getBoolean(Preferences.DEVELOPMENT, false);
		// These three keys are literal strings, and nothing in this class writes them.
		employeeName = preferences.getString("employee_name", null);
		mandatorFirma = preferences.getString("mandator_firma", null);
		mandatorLogo = preferences.getString("mandator_logo", null);
	}
	
	public static String getEmailaddress() {
		return emailaddress;
	}
	public static String getEmailsubject() {
		return emailsubject;
	}
	public static String getLastbtdevice() {
		return lastbtdevice;
	}
	/**
	 * commit writes synchronously before the field is updated, so a later read returns the same
	 * value.
	 */
	public static void setLastbtdevice( Context context, String lastbtdevice ) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(Preferences.LASTBTDEVICE, lastbtdevice);
		editor.commit();
		Preferences.lastbtdevice = lastbtdevice;
	}
	public static boolean isAutodisable() {
		return autodisable;
	}
	/**
	 * Same write-then-cache order as setLastbtdevice.
	 */
	public static void setAutodisable( Context context, boolean autodisable ) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(Preferences.AUTODISABLE, autodisable);
		editor.commit();
		Preferences.autodisable = autodisable;
	}
	public static boolean isEmailenable() {
		return emailenable;
	}
	public static boolean isNotificationenable() {
		return notificationenable;
	}

	public static boolean isVibrateenable() {
		return vibrateenable;
	}

	public static boolean isDevelopment() {
		return development;
	}
	
	/**
	 * Same write-then-cache order as setLastbtdevice.
	 */
	public static void setDevelopment( Context context, boolean development ) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(Preferences.DEVELOPMENT, development);
		editor.commit();
		Preferences.development = development;
	}
	
	/**
	 * Wraps the stored path in a File without checking that it exists, and returns null when no
	 * path is stored.
	 */
	public static File getMandatorLogo() {
		if (mandatorLogo != null)
			return new File(mandatorLogo);
		else
			return null;
	}

	public static String getEmployeeName() {
		return employeeName;
	}

	public static String getMandatorFirma() {
		return mandatorFirma;
	}
	
}
