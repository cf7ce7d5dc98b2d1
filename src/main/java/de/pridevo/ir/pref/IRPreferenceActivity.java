/*
 * Shows settings as headers loaded from XML, each header opening a fragment, and makes the action
 * bar home item act as back. Only the two settings fragment classes are accepted by full class
 * name.
 */
package de.pridevo.ir.pref;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import de.pridevo.ir.R;

import java.util.List;

public class IRPreferenceActivity extends PreferenceActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.preference_header, target);
	}
	
	@SuppressLint("Override")
	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Any other fragment name, including one passed in an intent, is refused.
		if (CloudSettingsFragment.class.getName().equals(fragmentName) || IRSettingsFragment.class.getName().equals(fragmentName)) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	        case android.R.id.home:
	            onBackPressed();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
}
