/*
 * Exercises CloudProvider through the app's ContentResolver, using the public CloudContract URIs
 * and the PrivateCloudContract admin URIs side by side. Public URIs refuse inserts for
 * measurements, reports and the archive. Public deletes mark measurements and reports deleted and
 * hide them, while admin URIs see every row and delete for real. Every refusal is expected as an
 * IllegalArgumentException from the resolver call. The class also covers opening a database left
 * at version 2 and the file stored behind each device-memory row.
 */
package de.pridevo.cloud.provider;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.pridevo.AppStatics;
import de.pridevo.cloud.datasource.database.DeviceMemoryTable;
import de.pridevo.cloud.datasource.database.MeasurementArchivTable;
import de.pridevo.cloud.datasource.database.MeasurementTable;
import de.pridevo.cloud.datasource.database.ReportTable;
import de.pridevo.cloud.sync.DeviceMemorySync;
import de.pridevo.cloudcontract.CloudContract;
import de.pridevo.host.AndroidHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;

/** CloudProvider as other apps use it through CloudContract, and the admin paths the sync uses. */
@RunWith(RobolectricTestRunner.class)
public class CloudProviderTest {

    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        // Clears AppStatics before each test, so no state carries over from the test before.
        AppStatics.reset();
        resolver = AndroidHost.app().getContentResolver();
    }

    /**
     * Takes column/value pairs in order. For example, insert(uri, "uri", "m1", "deleted", "0")
     * puts uri=m1 and deleted=0. An odd number of strings throws ArrayIndexOutOfBoundsException on
     * the last key.
     */
    private Uri insert(Uri uri, String... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2)
            values.put(pairs[i], pairs[i + 1]);
        return resolver.insert(uri, values);
    }

    /**
     * Counts the rows visible through the given URI, so the same selection can give different
     * counts on a public URI and an admin URI. The cursor is closed by try-with-resources.
     */
    private int count(Uri uri, String selection) {
        try (Cursor cursor = resolver.query(uri, null, selection, null, null)) {
            return cursor.getCount();
        }
    }

    /**
     * Passes only if call throws IllegalArgumentException. A call that returns normally fails with
     * the message refused, and any other exception propagates.
     */
    private static void refused(Runnable call) {
        try {
            call.run();
            fail("refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void uriMatchingAndTypes() {
        // Collection URIs get a dir type and URIs ending in a numeric id get an item type, and
        // this holds under the admin path too.
        assertEquals("vnd.android.cursor.dir/vnd.pridevo.measurement", resolver.getType(CloudContract.Measurement.URI));
        assertEquals("vnd.android.cursor.item/vnd.pridevo.report", resolver.getType(Uri.parse("content://de.pridevo.cloud.provider/report/7")));
        assertEquals("vnd.android.cursor.item/vnd.pridevo.devicememory",
                resolver.getType(Uri.parse("content://de.pridevo.cloud.provider/admin/devicememory/3")));
        // A non-numeric id matches no pattern, and a delete on the whole admin devicememory
        // collection is not accepted. Both must come back as IllegalArgumentException.
        refused(() -> resolver.query(Uri.parse("content://de.pridevo.cloud.provider/measurement/abc"), null, null, null, null));
        refused(() -> resolver.delete(Uri.parse("content://de.pridevo.cloud.provider/admin/devicememory"), null, null));
    }

    @Test
    public void anUpgradeFromVersionTwoKeepsEveryRow() throws Exception {
        // The database file is removed and rebuilt by hand before any provider query. The test
        // relies on the queries below making the provider open the file and upgrade it from
        // version 2.
        File path = AndroidHost.app().getDatabasePath("de.pridevo.cloud");
        SQLiteDatabase.deleteDatabase(path);
        path.getParentFile().mkdirs();
        // version 2: no signing on measurements, no dateChange on the archive
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null)) {
            MeasurementTable.onCreate(db);
            DeviceMemoryTable.onCreate(db);
            ReportTable.onCreate(db);
            MeasurementArchivTable.onCreate(db);
            db.execSQL("ALTER TABLE measurement DROP COLUMN signing");
            db.execSQL("ALTER TABLE measurementarchiv DROP COLUMN dateChange");
            // Each of the four tables gets one row with _id 1, and each row must still be there
            // after the upgrade.
            for (String table : new String[] { "measurement", "devicememory", "report", "measurementarchiv" })
                db.execSQL("INSERT INTO " + table + " (_id) VALUES (1)");
            db.setVersion(2);
        }
        // The admin URIs are used where they exist, so rows are counted without the public
        // filters. The IS NULL selections show that signing and dateChange exist again, with no
        // value for the old row.
        assertEquals(1, count(PrivateCloudContract.Measurement.URI, "signing IS NULL"));
        assertEquals(1, count(PrivateCloudContract.Report.URI, null));
        assertEquals(1, count(PrivateCloudContract.MeasurementArchiv.URI, "dateChange IS NULL"));
        assertEquals(1, count(CloudContract.DeviceMemory.URI, null));
    }

    @Test
    public void measurementsAndReportsAreMarkedDeletedAndHiddenAndInsertsRefused() {
        // Rows are created through the admin URIs because the public URIs refuse these inserts, as
        // the next two lines check.
        Uri measurement = insert(PrivateCloudContract.Measurement.URI, "uri", "m1", "deleted", "0", "updated", "0", "completed", "0");
        String id = measurement.getLastPathSegment();
        insert(PrivateCloudContract.Report.URI, "uri", "r1", "measurement", id, "deleted", "0", "updated", "0");
        refused(() -> insert(CloudContract.Measurement.URI, "uri", "m2"));
        refused(() -> insert(CloudContract.Report.URI, "uri", "r2"));

        // The update sets deleted as well as extra. The count after it shows the provider sets
        // updated = 1 and keeps deleted at 0, so a public update cannot delete.
        ContentValues values = new ContentValues();
        values.put("extra", "geändert");
        values.put("deleted", 1);
        assertEquals(1, resolver.update(measurement, values, null, null));
        assertEquals(1, count(PrivateCloudContract.Measurement.URI, "updated = 1 AND deleted = 0"));

        // The replace only writes the selection as uri = 'm1'. The public delete returns 1, but
        // the row merely disappears from public queries. The admin counts below still find the
        // measurement and its report, both with deleted = 1.
        assertEquals(1, resolver.delete(CloudContract.Measurement.URI, "uri = ?".replace("?", "'m1'"), null));
        assertEquals(0, count(CloudContract.Measurement.URI, null));
        assertEquals(0, count(CloudContract.Report.URI, "measurement = " + id));
        // The count must stay 0 even when the caller adds an OR to the selection.
        assertEquals(0, count(CloudContract.Report.URI, "measurement = " + id + " OR templateName = 'Unbekannt'"));
        assertEquals(1, count(PrivateCloudContract.Measurement.URI, "deleted = 1"));
        assertEquals(1, count(PrivateCloudContract.Report.URI, "deleted = 1"));
        // Deleting one measurement id through the admin URI returns 2: one row more than the
        // measurement itself, matching the single report that points at it.
        assertEquals(2, resolver.delete(Uri.withAppendedPath(PrivateCloudContract.Measurement.URI, id), null, null));
    }

    @Test
    public void theArchiveIsReadOnlyExceptForTheSync() {
        // Only the admin URI inserts into the archive. The public URI can read the row by its id
        // but refuses insert, update and delete.
        Uri row = insert(PrivateCloudContract.MeasurementArchiv.URI, "uri", "a1", "bezeichnung", "Halle");
        assertEquals(1, count(Uri.withAppendedPath(CloudContract.MeasurementArchiv.URI, row.getLastPathSegment()), null));
        refused(() -> insert(CloudContract.MeasurementArchiv.URI, "uri", "a2"));
        refused(() -> resolver.update(CloudContract.MeasurementArchiv.URI, new ContentValues(), null, null));
        refused(() -> resolver.delete(CloudContract.MeasurementArchiv.URI, null, null));
        // An admin delete with no selection removes every row, here the single one inserted above.
        assertEquals(1, resolver.delete(PrivateCloudContract.MeasurementArchiv.URI, null, null));
    }

    @Test
    public void deviceMemoryRowsCarryTheirFiles() throws Exception {
        // A public device-memory insert is refused if it lacks seriennummer, if the number
        // contains path parts, or if the number already exists.
        refused(() -> insert(CloudContract.DeviceMemory.URI, "dateread", "heute"));
        refused(() -> insert(CloudContract.DeviceMemory.URI, "seriennummer", "../../ausbruch"));
        Uri row = insert(CloudContract.DeviceMemory.URI, "seriennummer", "12345678");
        refused(() -> insert(CloudContract.DeviceMemory.URI, "seriennummer", "12345678"));
        // The row's URI also opens its file: bytes written through openOutputStream come back
        // unchanged through openInputStream.
        try (OutputStream out = resolver.openOutputStream(row)) {
            out.write(new byte[] { 1, 2, 3 });
        }
        assertArrayEquals(new byte[] { 1, 2, 3 }, resolver.openInputStream(row).readAllBytes());

        // with an account, syncNeeded hands a copy of the file to the next sync
        ContentValues values = new ContentValues();
        values.put("syncNeeded", 1);
        // An account is added first. The sync folder is empty before the update with syncNeeded
        // and holds one file after it.
        AndroidHost.addAccount("monteur", "geheim");
        assertEquals(0, DeviceMemorySync.getFolder(AndroidHost.app()).listFiles().length);
        resolver.update(row, values, null, null);
        assertEquals(1, DeviceMemorySync.getFolder(AndroidHost.app()).listFiles().length);

        // Once the row is deleted its file can no longer be opened. FileNotFoundException is
        // rethrown as IllegalArgumentException so that refused can catch it.
        assertEquals(1, resolver.delete(row, null, null));
        refused(() -> {
            try {
                resolver.openInputStream(row);
            } catch (java.io.FileNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        });
    }
}
