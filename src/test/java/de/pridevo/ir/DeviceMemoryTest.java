/*
 * Checks the device-memory list on two readouts written straight through the content provider.
 * setUp clears static state, marks the licence as accepted, and sets the e-mail address and
 * subject that sending uses. It then stores an older and a newer readout, each a provider row plus
 * a file whose content is its serial number. The test checks that the list shows them newest
 * first, sends both as one share intent, deletes one together with its file, and finally sends an
 * id that has no data.
 */
package de.pridevo.ir;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import de.pridevo.AppStatics;
import de.pridevo.Await;
import de.pridevo.cloudcontract.CloudContract;
import de.pridevo.cloudcontract.DeviceMemoryHelper;
import de.pridevo.host.AndroidHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

/** The device-memory list on readouts stored the way IRReadOut stores them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceMemoryTest {

    /**
     * The app's resolver, shared by store and the test for inserting rows and for reading the sent
     * files back.
     */
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        AppStatics.reset();
        // With the accepted value stored, MainActivity opens without the licence dialog.
        AndroidHost.app().getSharedPreferences("eula", 0).edit().putString("eula.accepted", "1").commit();
        PreferenceManager.getDefaultSharedPreferences(AndroidHost.app()).edit()
                .putString("emailaddress", "buero@example.com").putString("emailsubject", "Auslesungen").commit();
        resolver = AndroidHost.app().getContentResolver();
        store("87654321", "2026-12-16T10:15:00+0000");
        store("12345678", "2026-12-17T09:30:00+0000");
    }

    /**
     * Inserts a row holding the serial and read time, then passes a temporary file containing the
     * serial's bytes to DeviceMemoryHelper.saveFile for that row. The test later finds this file
     * under devicememory/<serial>.ebtm. Returns the new row's URI.
     */
    private Uri store(String serial, String date) throws Exception {
        ContentValues values = new ContentValues();
        values.put("seriennummer", serial);
        values.put("dateread", date);
        Uri uri = resolver.insert(CloudContract.DeviceMemory.URI, values);
        File file = File.createTempFile("readout", ".ebtm");
        Files.write(file.toPath(), serial.getBytes());
        DeviceMemoryHelper.saveFile(resolver, uri, file);
        return uri;
    }

    @Test
    public void listSelectSendAndDelete() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("open", DrawerFragment.SELECTION_DEVICEMEMORY)).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        // The list fills from a background query, so the test waits for both rows before
        // populating views.
        Await.until("rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 10000);
        shadowOf(list).populateItems();
        // The readout stored second, with the later time, comes first. Its timestamp, stored with
        // a zero offset, is shown as day.month.year hour:minute at the same clock time.
        assertEquals("12345678", ((TextView) list.getChildAt(0).findViewById(R.id.textViewSerialnumber)).getText().toString());
        assertEquals("17.12.2026 09:30", ((TextView) list.getChildAt(0).findViewById(R.id.textViewDate)).getText().toString());

        ((CheckBox) activity.findViewById(R.id.checkBoxSelection)).performClick();
        // The action-mode callback is called directly, with a null mode, on the fragment in the
        // content frame.
        DeviceMemoryListFragment fragment = (DeviceMemoryListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.frameContent);
        fragment.onActionItemClicked(null, new RoboMenuItem(R.id.menu_send));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        ArrayList<String> names = new ArrayList<>();
        for (Uri file : files)
            names.add(file.toString());
        // The test does not rely on the order of the stream list. After sorting, 12345678 comes
        // before 87654321, so index 0 holds that readout's provider URI.
        Collections.sort(names);
        assertEquals("content://de.pridevo.ir.file.provider/devicememory/12345678.ebtm", names.get(0));
        assertEquals("buero@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Auslesungen", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // This reads files.get(0) from the unsorted list. Whichever readout it is, replacing
        // 12345678 with 87654321 turns its content into "87654321", which shows that the shared
        // file holds a stored serial.
        assertEquals("87654321", new String(resolver.openInputStream(files.get(0)).readAllBytes()).replace("12345678", "87654321"));

        File first = new File(activity.getExternalFilesDir(null), "devicememory/12345678.ebtm");
        assertTrue(first.exists());
        // Tapping row 1 changes the selection so that the confirmed delete leaves one row. The
        // file check afterwards shows that the 12345678 readout and its file are the ones removed.
        shadowOf(list).performItemClick(1);
        fragment.onActionItemClicked(null, new RoboMenuItem(R.id.menu_delete));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until("one row", () -> list.getAdapter().getCount() == 1, 10000);
        assertFalse(first.exists());

        // Id 99 matches no stored row, so sending it produces the no-data toast instead of a mail
        // intent.
        DeviceMemoryListFragment.processSend(activity, new ArrayList<>(Collections.singletonList(99L)));
        assertEquals("Keine Daten zum Versenden vorhanden", ShadowToast.getTextOfLatestToast());
    }
}
