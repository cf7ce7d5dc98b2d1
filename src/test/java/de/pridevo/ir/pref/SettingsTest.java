/*
 * Tests the e-mail and cloud preference fragments inside IRPreferenceActivity. `open` shows one
 * fragment without headers, and `enter` and `changed` stand in for a preference dialog by calling
 * the change listener the way the dialog would. Values accepted there are read back through
 * `Preferences.read`. The cloud test adds an account and reopens the fragment, because the
 * fragment's titles and enabled states reflect the account present when it is built.
 */
package de.pridevo.ir.pref;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.provider.Settings;

import de.pridevo.AppStatics;
import de.pridevo.host.AndroidHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The e-mail and cloud settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() throws Exception {
        AppStatics.reset();
    }

    private PreferenceFragment open(Class<? extends PreferenceFragment> fragment) {
        // `EXTRA_SHOW_FRAGMENT` with `EXTRA_NO_HEADERS` opens the given fragment directly, so it
        // is the first fragment in the manager.
        Intent intent = new Intent(AndroidHost.app(), IRPreferenceActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        ActivityController<IRPreferenceActivity> controller = Robolectric.buildActivity(IRPreferenceActivity.class, intent).setup();
        return (PreferenceFragment) controller.get().getFragmentManager().getFragments().get(0);
    }

    /** What the preference's dialog does on OK. */
    private static boolean enter(Preference preference, Object value) {
        // A listener that vetoes the value stops here, and the text is not stored.
        if (!changed(preference, value))
            return false;
        ((EditTextPreference) preference).setText((String) value);
        return true;
    }

    private static boolean changed(Preference preference, Object value) {
        Preference.OnPreferenceChangeListener listener = preference.getOnPreferenceChangeListener();
        // Without a listener a change counts as accepted, as in the preference framework.
        return listener == null || listener.onPreferenceChange(preference, value);
    }

    @Test
    public void emailSettingsAreSavedAndAMalformedAddressRefused() {
        PreferenceFragment fragment = open(IRSettingsFragment.class);
        Preference address = fragment.findPreference("emailaddress");
        assertTrue(address.isEnabled());
        // Two addresses separated by a comma are accepted.
        assertTrue(enter(address, "buero@example.com, chef@example.com"));
        // An address without a domain ending is refused, and the listener shows a dialog titled
        // "Ungültige E-Mail-Adresse".
        assertFalse(enter(address, "buero@example"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Ungültige E-Mail-Adresse", shadowOf(dialog).getTitle().toString());
        assertTrue(enter(fragment.findPreference("emailsubject"), "Auslesungen"));
        // Reloads the static preference values from storage before they are compared.
        Preferences.read(AndroidHost.app());
        assertEquals("buero@example.com, chef@example.com", Preferences.getEmailaddress());
        assertEquals("Auslesungen", Preferences.getEmailsubject());

        // Only the listener runs, with the value false; it alone disables the address preference,
        // and nothing is stored.
        changed(fragment.findPreference("emailenable"), false);
        assertFalse(address.isEnabled());
    }

    @Test
    public void cloudSettingsCreateOrEditTheAccount() {
        PreferenceFragment fragment = open(CloudSettingsFragment.class);
        Preference account = fragment.findPreference("accountsettings");
        // With no account, the entry offers "Konto anlegen" and notifications are disabled.
        assertEquals("Konto anlegen", account.getTitle().toString());
        assertFalse(fragment.findPreference("notificationenable").isEnabled());
        ((CloudSettingsFragment) fragment).onPreferenceClick(account);
        assertEquals(Settings.ACTION_ADD_ACCOUNT, shadowOf(AndroidHost.app()).getNextStartedActivity().getAction());

        AndroidHost.addAccount("monteur", "geheim");
        // The fragment is built again because its title and enabled states reflect the account
        // present at build time.
        fragment = open(CloudSettingsFragment.class);
        account = fragment.findPreference("accountsettings");
        assertEquals("Konto bearbeiten", account.getTitle().toString());
        ((CloudSettingsFragment) fragment).onPreferenceClick(account);
        assertEquals(Settings.ACTION_SYNC_SETTINGS, shadowOf(AndroidHost.app()).getNextStartedActivity().getAction());
        Preference notifications = fragment.findPreference("notificationenable");
        assertTrue(notifications.isEnabled());
        // Switching notifications off disables the vibration setting that depends on it.
        changed(notifications, false);
        assertFalse(fragment.findPreference("vibrateenable").isEnabled());
    }
}
