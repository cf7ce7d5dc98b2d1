/*
 * Builds the cloud account settings page from XML, with a click handler on the account entry and a
 * change handler on the notification checkbox. Each time the page resumes it looks up accounts of
 * one account type. With no account, the entry offers to create one and both checkboxes are
 * disabled. With an account, the entry offers editing and vibration stays enabled only while
 * notifications are checked. A click opens either the system sync settings or the add-account
 * screen, each limited to one provider authority.
 */
package de.pridevo.ir.pref;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import de.pridevo.ir.R;

public class CloudSettingsFragment extends PreferenceFragment implements
		Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
	
	/**
	 * Kept from onCreate because onResume and the click handler both query accounts.
	 */
	private AccountManager accountManager;
	private Preference preferenceAccountSettings;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		accountManager = AccountManager.get(getActivity());
		
		addPreferencesFromResource(R.xml.preference_cloud);
        // Held in a field because onResume retitles this entry on every resume.
        preferenceAccountSettings = findPreference("accountsettings");
        preferenceAccountSettings.setOnPreferenceClickListener(this);
        
        Preference preferenceNotificationenable = findPreference("notificationenable");
        preferenceNotificationenable.setOnPreferenceChangeListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Queried on every resume, so returning from the add-account screen switches the page to
		// edit mode.
		Account[] accounts = accountManager.getAccountsByType("cloud.pridevo.de");
		// No account: both checkboxes are disabled, whatever their stored values.
		if (accounts == null || accounts.length <= 0) {
			preferenceAccountSettings.setTitle(R.string.account_setting_create);
			preferenceAccountSettings.setSummary(R.string.account_setting_create_description);
			findPreference("notificationenable").setEnabled(false);
			findPreference("vibrateenable").setEnabled(false);
		} else {
			preferenceAccountSettings.setTitle(R.string.account_setting_edit);
			preferenceAccountSettings.setSummary(R.string.account_setting_edit_description);
			findPreference("notificationenable").setEnabled(true);
			// Follows the notification checkbox as it is now on this page.
			findPreference("vibrateenable").setEnabled(((CheckBoxPreference) findPreference("notificationenable")).isChecked());
		}
	}
	
	@Override
	public void onDestroy() {
		// Reloads the static cache before teardown, so values changed on this page reach
		// Preferences getters.
		Preferences.read( getActivity() );
		super.onDestroy(); 
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (preference.getKey().equals("accountsettings")) {
			// Queried again at click time, because the account may have been added or removed
			// since onResume.
			Account[] accounts = accountManager.getAccountsByType("cloud.pridevo.de");
			if (accounts != null && accounts.length > 0) {
				Intent intent = new Intent(android.provider.Settings.ACTION_SYNC_SETTINGS);
				// EXTRA_AUTHORITIES limits the system screen to sync adapters for this authority.
				intent.putExtra(android.provider.Settings.EXTRA_AUTHORITIES, new String[]{"de.pridevo.cloud.provider"});
				getActivity().startActivity(intent) ;
			} else {
				Intent intent = new Intent(android.provider.Settings.ACTION_ADD_ACCOUNT);
				intent.putExtra(android.provider.Settings.EXTRA_AUTHORITIES, new String[]{"de.pridevo.cloud.provider"});
				getActivity().startActivity(intent) ;
			}
			
			return true;
		}
		// Other keys return false, which leaves the click unhandled.
		return false;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference.getKey().equals("notificationenable")) {
			Preference preferenceVibrateenable = findPreference("vibrateenable");
			// newValue is the checkbox's pending Boolean, so vibration follows it before the value
			// is stored.
			preferenceVibrateenable.setEnabled((Boolean) newValue);
			
			// Returning true lets the checkbox store the new value.
			return true;
		}
		return false;
	}
}
