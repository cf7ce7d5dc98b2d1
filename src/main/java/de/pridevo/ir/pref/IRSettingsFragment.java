/*
 * Shows the email settings: an enable checkbox plus address and subject fields that are editable
 * only while it is checked. The initial state comes from the Preferences cache in onCreate. Later
 * it comes from the checkbox's pending value in enableChanged. Address edits pass through
 * emailChanged before they are stored: an empty value is accepted, and otherwise every
 * comma-separated address must match the platform email pattern, or an alert is shown and the edit
 * is rejected.
 */
package de.pridevo.ir.pref;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Patterns;

import de.pridevo.ir.R;

@SuppressWarnings("deprecation")
public class IRSettingsFragment extends PreferenceFragment {
	
	private EditTextPreference	preferenceMailAddress;
	private EditTextPreference	preferenceMailSubject;
	
	/**
	 * Fires before the checkbox stores its value, so the fields switch at once.
	 */
	private Preference.OnPreferenceChangeListener enableChanged = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			Boolean enabled = (Boolean) newValue;
			setEnable(enabled);
			return true;
		}
	};
	
	/**
	 * Validates the typed address text and decides whether it is stored.
	 */
	private Preference.OnPreferenceChangeListener emailChanged = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			String emails = (String) newValue;
			// An empty or cleared field is accepted without checks.
			if (emails == null || emails.isEmpty())
				return true;
			
			if (areValidEmails(emails))
			{
				return true;
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.emailinvalid_title);
				builder.setMessage(R.string.emailinvalid_description);
				builder.setPositiveButton(android.R.string.ok, null);
				builder.show();
				// Returning false rejects the edit and keeps the previously stored address.
				return false;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.preference_ir);
		
		CheckBoxPreference preferenceEnable = (CheckBoxPreference) getPreferenceScreen().findPreference("emailenable"); 
		preferenceMailAddress = (EditTextPreference) getPreferenceScreen().findPreference("emailaddress");
		preferenceMailSubject = (EditTextPreference) getPreferenceScreen().findPreference("emailsubject");
		
		preferenceEnable.setOnPreferenceChangeListener(enableChanged);
		preferenceMailAddress.setOnPreferenceChangeListener(emailChanged);
		
		Preferences.read( getActivity() ); 
		// read must come first because isEmailenable returns the cached value, which defaults to
		// true when nothing is stored.
		setEnable(Preferences.isEmailenable());
	}
	
	private void setEnable(boolean enabled) {
		preferenceMailAddress.setEnabled(enabled); 
		preferenceMailSubject.setEnabled(enabled);
	}
	
	private boolean areValidEmails(String emails) {
		emails = emails.replaceAll(" ", "");
		String[] addresses = emails.split(",");
		for (String address : addresses) {
			if (!isValidEmail(address))
				return false;
		}
		return true;
	}
	
	private boolean isValidEmail(String email) {
	    if (email == null) 
	        return false;
	    return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
	
	@Override
	public void onDestroy() {
		// Reloads the static cache so edits made on this page reach Preferences getters.
		Preferences.read( getActivity() );
		super.onDestroy(); 
	}
}
