package de.pridevo.ir;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.widget.TextView;

import de.pridevo.Await;
import de.pridevo.cloudcontract.CloudContract;
import de.pridevo.compressor.Compress;
import de.pridevo.host.IRAdapterStandIn;
import de.pridevo.ir.filemodel.IRFileModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

/** The readout screen of MainActivity with the IR adapter stand-in behind a paired device. */
@RunWith(RobolectricTestRunner.class)
public class ReadoutTest {

    private IRAdapterStandIn adapter;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        adapter = ReadoutFixture.prepare(true);
        // `setup()` takes MainActivity through create, start and resume, so the readout screen is
        // showing.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void connect() throws InterruptedException {
        ReadoutFixture.connect(activity);
        // The subtitle carries the paired device's name "IR-Adapter".
        assertEquals("verbunden mit IR-Adapter", activity.getSupportActionBar().getSubtitle().toString());
    }

    private void readout(String toast) throws InterruptedException {
        ReadoutFixture.readout(activity, toast);
    }

    @Test
    public void readsDeviceIntoDeviceMemoryThenOnlyWhatIsNew() throws Exception {
        connect();
        readout("Auslesen erfolgreich");
        // A successful readout switches the content frame to the device memory list.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frameContent) instanceof DeviceMemoryListFragment);
        byte[] image = image();
        // IRFileModel reads from a File, so the bytes are written to a temp file first.
        IRFileModel header = new IRFileModel(file(image));
        assertTrue(header.readHeader());
        assertEquals("12345678", header.getSerialNumber());
        assertEquals(65536 + 3 * 128, header.getPointerMeasuring());
        // EPROM at 1024, RAM at 66560 + offset from RAM start
        assertArrayEquals(adapter.readMemory(0x1000, 245), Arrays.copyOfRange(image, 1024 + 0x1000, 1024 + 0x1000 + 245));
        // Device address 65536 maps to image offset 66560 = 1024 + 65536.
        assertArrayEquals(adapter.readMemory(65536, 3 * 128), Arrays.copyOfRange(image, 66560, 66560 + 3 * 128));

        // Returning through the drawer rebuilds the readout screen, so the button is awaited
        // again, for up to 5000 ms.
        activity.onDrawerSelection(DrawerFragment.SELECTION_READOUT);
        Await.until("readout screen", () -> ReadoutFixture.start(activity) != null && ReadoutFixture.start(activity).isEnabled(), 5000);
        readout("Keine (neuen) Messungen vorhanden");

        // One more measurement makes the compared RAM range 4 * 128 = 512 bytes.
        adapter.addMeasurement();
        readout("Auslesen erfolgreich");
        image = image();
        assertArrayEquals(adapter.readMemory(65536, 4 * 128), Arrays.copyOfRange(image, 66560, 66560 + 4 * 128));
        try (Cursor cursor = activity.getContentResolver().query(CloudContract.DeviceMemory.URI, null, null, null, null)) {
            // After two successful readouts of the same serial number the provider still holds one
            // row.
            assertEquals(1, cursor.getCount());
        }
    }

    @Test
    public void showsNoMeasurementsAndTheBattery() throws Exception {
        adapter.erase();
        connect();
        readout("Keine (neuen) Messungen vorhanden");
        controller.pause().resume();
        TextView akku = activity.findViewById(R.id.textViewAkku);
        // The battery text must be shown and read "74%", awaited for up to 5000 ms after the pause
        // and resume.
        Await.until("battery", () -> akku.isShown() && "74%".equals(akku.getText().toString()), 5000);
        akku.performClick();
        assertEquals("Kapazität: 2500mAh", ShadowToast.getTextOfLatestToast());
    }

    /** The stored readout of the device, ungzipped. */
    private byte[] image() throws Exception {
        try (Cursor cursor = activity.getContentResolver().query(CloudContract.DeviceMemory.URI, null, null, null, null)) {
            // `moveToFirst` is asserted so an empty provider fails here and not inside
            // `getString`.
            assertTrue(cursor.moveToFirst());
            assertEquals("12345678", cursor.getString(cursor.getColumnIndex("seriennummer")));
            File plain = File.createTempFile("image", ".dat");
            // The `_data` column holds the path of the gzipped image, which is unpacked into a
            // fresh temp file.
            new Compress().ungzip(new File(cursor.getString(cursor.getColumnIndex("_data"))), plain);
            try (RandomAccessFile in = new RandomAccessFile(plain, "r")) {
                byte[] bytes = new byte[(int) in.length()];
                in.readFully(bytes);
                return bytes;
            }
        }
    }

    private static File file(byte[] bytes) throws Exception {
        File file = File.createTempFile("image", ".dat");
        // `Files.write` creates or truncates the file and writes all bytes.
        java.nio.file.Files.write(file.toPath(), bytes);
        return file;
    }
}
