/*
 * Tests InfoActivity: the version label, the address link, the open source licences and the hidden
 * switch into development mode.
 */
package de.pridevo.ir.info;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import de.pridevo.AppStatics;
import de.pridevo.ir.R;
import de.pridevo.ir.pref.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    @Before
    public void setUp() throws Exception {
        // The reset makes development mode start off, which the tap count below relies on.
        AppStatics.reset();
    }

    @Test
    public void versionAddressLicencesAndDevelopmentMode() {
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
        TextView version = activity.findViewById(R.id.textViewVersion);
        assertEquals("Version 1.0", version.getText().toString());

        activity.findViewById(R.id.textViewAddress).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        // The address opens a geo URI that queries the postal address.
        assertEquals("geo:0,0?q=Musterstraße 1, 12345 Musterstadt", map.getData().toString());

        activity.findViewById(R.id.textViewOpensourceLicense).performClick();
        Intent licences = shadowOf(activity).getNextStartedActivity();
        // The licence intent is built into a LicenseActivity. The licence text is the first child
        // of the scroll view that is the content's first child.
        LicenseActivity licence = Robolectric.buildActivity(LicenseActivity.class, licences).setup().get();
        android.view.ViewGroup scroll = (android.view.ViewGroup) ((android.view.ViewGroup) licence.findViewById(android.R.id.content)).getChildAt(0);
        String text = ((TextView) scroll.getChildAt(0)).getText().toString();
        assertTrue(text.contains("Volley") && text.contains("Apache HttpComponents"));

        // Nineteen logo taps leave development mode off; the twentieth turns it on and appends
        // "(DEVELOPMENT)" to the version label.
        for (int i = 0; i < 19; i++)
            activity.findViewById(R.id.imageViewLogo).performClick();
        assertFalse(Preferences.isDevelopment());
        activity.findViewById(R.id.imageViewLogo).performClick();
        assertTrue(Preferences.isDevelopment());
        assertEquals("Version 1.0 (DEVELOPMENT)", version.getText().toString());
    }
}
