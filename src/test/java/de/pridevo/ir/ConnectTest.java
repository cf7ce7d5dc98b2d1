/*
 * Drives MainActivity and DiscoverActivity through the Bluetooth side of a readout: choosing an
 * adapter, switching Bluetooth on, connecting, and three ways a connection ends. Each test first
 * calls ReadoutFixture.prepare, and the disconnect test keeps the adapter object it returns.
 * ReadoutFixture.connect brings an activity to the connected state before the menu or transfer
 * steps run. Progress is read from the start button text, the action bar subtitle, dialogs and
 * toasts. Await.until is used wherever the state is reached in the background.
 */
package de.pridevo.ir;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import de.pridevo.Await;
import de.pridevo.host.AndroidHost;
import de.pridevo.host.IRAdapterStandIn;
import de.pridevo.ir.bluetooth.DiscoverActivity;
import de.pridevo.ir.pref.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Choosing the adapter, switching Bluetooth on, connecting, disconnecting and a lost link. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    @Test
    public void discoverListsPairedDevicesScansAfterPermissionAndReturnsTheChoice() throws Exception {
        // Prepared with false, the app has no adapter chosen yet, as the "Adapter suchen" label
        // and the discover launch below confirm.
        ReadoutFixture.prepare(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Adapter suchen", ReadoutFixture.start(main).getText().toString());
        ReadoutFixture.start(main).performClick();
        // The click must start DiscoverActivity for a result, so that the chosen address can come
        // back to MainActivity through receiveResult later in the test.
        Intent discover = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(DiscoverActivity.class.getName(), discover.getComponent().getClassName());

        DiscoverActivity activity = Robolectric.buildActivity(DiscoverActivity.class, discover).setup().get();
        // Scanning before the location permission is granted must not start discovery, and the
        // assertion right after relies on this order.
        activity.findViewById(R.id.buttonScan).performClick();
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The permission is granted first and the callback is then replayed with
        // PERMISSION_GRANTED (0). Only after this does the adapter report that it is discovering.
        activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
                new int[] { 0 });
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        ListView paired = activity.findViewById(R.id.listViewPairedDevices);
        // Robolectric does not create list rows by itself, so populateItems is needed before
        // counting or clicking. The single row is the device paired for ReadoutFixture.ADDRESS.
        shadowOf(paired).populateItems();
        assertEquals(1, paired.getCount());
        shadowOf(paired).performItemClick(0);
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(ReadoutFixture.ADDRESS, result.getStringExtra(DiscoverActivity.EXTRA_DEVICE_ADDRESS));

        // Handing the result back closes the loop. Connecting happens in the background, so the
        // test waits for the "Auslesen" label and then checks that the address was stored as the
        // last Bluetooth device.
        shadowOf(main).receiveResult(discover, Activity.RESULT_OK, result);
        Await.until("connected", () -> "Auslesen".equals(ReadoutFixture.start(main).getText().toString()), 10000);
        assertEquals(ReadoutFixture.ADDRESS, Preferences.getLastbtdevice());
    }

    @Test
    public void bluetoothOffAsksToSwitchItOnAndOffAgainAfterwards() throws Exception {
        ReadoutFixture.prepare(true);
        // With Bluetooth off at startup, MainActivity shows the switch-on dialog during setup.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Bluetooth ist ausgeschaltet. Soll Bluetooth eingeschaltet werden?", shadowOf(dialog).getMessage().toString());
        ((CheckBox) dialog.findViewById(R.id.checkBoxAutodisable)).setChecked(true);
        // Confirming with the autodisable box ticked switches Bluetooth on and records the choice
        // in Preferences.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until("enabled", () -> BluetoothAdapter.getDefaultAdapter().isEnabled(), 5000);
        assertTrue(Preferences.isAutodisable());
        // Destroying the activity switches Bluetooth off again and then clears the flag, so the
        // choice only covers the session that set it.
        controller.pause().stop().destroy();
        Await.until("disabled", () -> !BluetoothAdapter.getDefaultAdapter().isEnabled(), 5000);
        assertFalse(Preferences.isAutodisable());
    }

    @Test
    public void disconnectFromTheMenuAndALostLink() throws Exception {
        IRAdapterStandIn adapter = ReadoutFixture.prepare(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReadoutFixture.connect(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_disconnect);
        // A menu disconnect ends with the subtitle reading "nicht verbunden" and the start button
        // back at "Verbinden".
        Await.until("disconnected", () -> "nicht verbunden".equals(activity.getSupportActionBar().getSubtitle().toString()), 5000);
        assertEquals("Verbinden", ReadoutFixture.start(activity).getText().toString());

        AndroidHost.pairDevice(ReadoutFixture.ADDRESS, "IR-Adapter");
        // The device is paired again and a new IRAdapterStandIn is attached to the same address
        // for the second connection.
        adapter = new IRAdapterStandIn().attach(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ReadoutFixture.ADDRESS));
        ReadoutFixture.connect(activity);
        // This time the adapter cuts the link itself, and the app reports it as a lost connection
        // in a toast.
        adapter.disconnect();
        Await.until("lost", () -> "Verbindung zum IR-Adapter verloren".equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    @Test
    public void disconnectDuringATransferAsksFirst() throws Exception {
        ReadoutFixture.prepare(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReadoutFixture.connect(activity);
        // Starting a readout and waiting for the status text leaves the activity in the middle of
        // a transfer before the menu disconnect.
        ReadoutFixture.start(activity).performClick();
        Await.until("working", () -> "Gerät wird ausgelesen …".equals(((android.widget.TextView)
                activity.findViewById(R.id.textViewStatus)).getText().toString()), 5000);
        shadowOf(activity).clickMenuItem(R.id.menu_disconnect);
        // During a transfer the menu disconnect asks for confirmation first, and only the positive
        // button goes on to disconnect.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Die Übertragung läuft noch. Soll die Verbindung trotzdem getrennt werden?",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until("disconnected", () -> "nicht verbunden".equals(activity.getSupportActionBar().getSubtitle().toString()), 10000);
    }
}
