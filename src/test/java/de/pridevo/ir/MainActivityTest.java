/*
 * Covers what MainActivity does at start and from its drawer and menu. setUp resets static state,
 * pairs an adapter and provides host services, so the licence dialog appears unless a test writes
 * the "eula.accepted" preference first. The tests check that refusing the licence closes the
 * activity and that the drawer and the "open" extra choose the fragment in the content frame. They
 * also check that logging in through a sync enables the measurement section, and that opening a
 * section clears its notifications. The sync status row is checked in its request and disabled
 * states, and for how often it registers as a listener.
 */
package de.pridevo.ir;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import de.pridevo.AppStatics;
import de.pridevo.cloudcontract.CloudContract;
import de.pridevo.host.AndroidHost;
import de.pridevo.host.CloudServerStandIn;
import de.pridevo.host.SyncShadowContentResolver;
import de.pridevo.ir.info.InfoActivity;
import de.pridevo.ir.pref.IRPreferenceActivity;
import de.pridevo.ir.pref.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

/** The start: EULA, drawer, the "open" extra, the menu. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        AppStatics.reset();
        AndroidHost.pairDevice("00:11:22:AA:BB:CC", "IR-Adapter");
        AndroidHost.provideServices();
    }

    /**
     * Builds a MainActivity and runs it through setup, which is when the licence dialog or the
     * drawer content is created.
     */
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Returns the fragment in the content frame, which is how the tests see which drawer section
     * is open.
     */
    private static Object content(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frameContent);
    }

    @Test
    public void eulaShowsUntilAcceptedForItsVersionAndRefusingCloses() {
        MainActivity refused = start();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The refusal takes effect through the main looper, so the looper is idled before
        // isFinishing is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(refused.isFinishing());

        MainActivity activity = start();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Lizenzvereinbarung", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        // Once the licence is accepted, the readout fragment is the default content.
        assertTrue(content(activity) instanceof IRAdapterFragment);
        // A further start must not show a new dialog, so the latest dialog is still the one
        // accepted above.
        start();
        assertSame(dialog, ShadowAlertDialog.getLatestDialog());

        // a new EULA version asks again
        activity.getSharedPreferences("eula", Context.MODE_PRIVATE).edit().putString("eula.accepted", "0").commit();
        start();
        assertNotSame(dialog, ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void drawerSectionsOpenExtraAndMenu() throws Exception {
        // The licence is accepted up front so that no dialog stands in front of the drawer.
        AndroidHost.app().getSharedPreferences("eula", Context.MODE_PRIVATE).edit().putString("eula.accepted", "1").commit();
        MainActivity loggedOut = start();
        // Without an account, the measurement entry is disabled and the user row is hidden. Device
        // memory still opens.
        assertFalse(loggedOut.findViewById(R.id.linearLayoutMeasurements).isEnabled());
        assertEquals(View.GONE, loggedOut.findViewById(R.id.relativeLayoutUser).getVisibility());
        loggedOut.findViewById(R.id.linearLayoutDevicememory).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(content(loggedOut) instanceof DeviceMemoryListFragment);

        // Logs in by adding an account for the server and syncing once. The server is stopped
        // afterwards, and the sync leaves two notifications.
        CloudServerStandIn server = CloudServerStandIn.start();
        AndroidHost.useServer(server);
        Account account = AndroidHost.addAccount(server.getUser(), server.getPassword());
        AndroidHost.sync(account);
        server.stop();
        NotificationManager notifications = (NotificationManager) AndroidHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(2, shadowOf(notifications).size());

        // Opening with the measurements selection shows the measurement list and cancels
        // notification 1. The remaining notification is still counted until the reports section
        // opens below.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("open", DrawerFragment.SELECTION_MEASUREMENTS)).setup();
        MainActivity activity = controller.get();
        assertTrue(content(activity) instanceof MeasurementListFragment);
        assertNull(shadowOf(notifications).getNotification(1));
        assertTrue(activity.findViewById(R.id.linearLayoutMeasurements).isEnabled());
        // The drawer now shows the employee name from the synced data, with the logo visible and
        // the mandator company text hidden.
        assertEquals("Max Monteur", ((TextView) activity.findViewById(R.id.textViewEmployeeName)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageViewLogo).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.textViewMandatorFirma).getVisibility());

        // A new intent sent to the running activity also switches the section. After idling, the
        // reports list is shown and no notifications remain.
        controller.newIntent(new Intent().putExtra("open", DrawerFragment.SELECTION_REPORTS));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(content(activity) instanceof ReportListFragment);
        assertEquals(0, shadowOf(notifications).size());

        // The readout entry brings back the IRAdapterFragment.
        activity.findViewById(R.id.linearLayoutReadout).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(content(activity) instanceof IRAdapterFragment);

        // The settings and info items each start their own activity, taken in that order from the
        // started-activity queue.
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        assertEquals(IRPreferenceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menu_info);
        assertEquals(InfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newMeasurementsNotificationOpensTheMeasurementList() {
        // The same counter, with one new item, is sent for both measurement counters. The receiver
        // runs once the looper idles and posts notification 1.
        CloudContract.SyncCounter counter = new CloudContract.SyncCounter();
        counter.numNew = 1;
        AndroidHost.app().sendBroadcast(new Intent("de.pridevo.sync.intent.Broadcast")
                .putExtra("counterMeasurement", counter).putExtra("counterMeasurementArchiv", counter));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) AndroidHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The intent saved in the notification's PendingIntent is used to build a new
        // MainActivity, which must open on the measurement list.
        Intent tapped = shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent();
        assertTrue(content(Robolectric.buildActivity(MainActivity.class, tapped).setup().get()) instanceof MeasurementListFragment);
    }

    @Test
    public void syncStatusRow() throws Exception {
        AndroidHost.app().getSharedPreferences("eula", Context.MODE_PRIVATE).edit().putString("eula.accepted", "1").commit();
        Account account = AndroidHost.addAccount("monteur", "geheim");
        ContentResolver.setMasterSyncAutomatically(true);
        // With master sync on and an account present, the status row offers to request a sync. One
        // click records exactly one sync request for the authority.
        Preferences.setDevelopment(AndroidHost.app(), true);
        MainActivity activity = start();
        TextView status = activity.findViewById(R.id.linearLayoutStatus).findViewById(R.id.textViewStatus);
        assertEquals("Synchronisierung anfordern", status.getText().toString());
        activity.findViewById(R.id.linearLayoutStatus).performClick();
        assertEquals(1, ShadowContentResolver.getStatus(account, AndroidHost.AUTHORITY).syncRequests);

        // With automatic sync turned off for the account, a fresh activity shows the disabled
        // text, and the click opens the system sync settings instead.
        ContentResolver.setSyncAutomatically(account, AndroidHost.AUTHORITY, false);
        activity = start();
        assertEquals("Synchronisierung deaktiviert", ((TextView) activity.findViewById(R.id.linearLayoutStatus)
                .findViewById(R.id.textViewStatus)).getText().toString());
        activity.findViewById(R.id.linearLayoutStatus).performClick();
        assertEquals(Settings.ACTION_SYNC_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // the row listens to the sync status only while it is shown
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        DrawerFragment drawer = (DrawerFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.fragmentDrawer);
        // Two pause and resume rounds must leave exactly one registration for the drawer, and
        // after destroy none remain.
        controller.pause().resume().pause().resume();
        assertEquals(1, SyncShadowContentResolver.registrations(drawer));
        controller.pause().stop().destroy();
        assertEquals(0, SyncShadowContentResolver.registrations(drawer));
    }
}
