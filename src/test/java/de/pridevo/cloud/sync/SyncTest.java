/*
 * Runs full syncs through AndroidHost.sync for the account from CloudRule, then checks both the
 * rows the provider shows and the state the server records. The tests cover the first download,
 * local edits and deletes going up, server changes and removals coming down, retrying after
 * refused requests, dropping a refused auth token, and a sync with nothing to do sending a single
 * request. count and localUri read through the public CloudContract URIs, which hide rows marked
 * deleted, while the admin paths show every row.
 */
package de.pridevo.cloud.sync;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import de.pridevo.CloudRule;
import de.pridevo.cloudcontract.CloudContract;
import de.pridevo.host.AndroidHost;
import de.pridevo.host.CloudServerStandIn;
import de.pridevo.ir.pref.Preferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

/** Syncs run the way the system runs them, through the sync service, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Rule
    public CloudRule cloud = new CloudRule();

    private CloudServerStandIn server;
    private Account account;
    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        server = cloud.server;
        account = cloud.account();
        app = AndroidHost.app();
        resolver = app.getContentResolver();
    }

    private int count(Uri uri, String selection, String... args) {
        try (Cursor cursor = resolver.query(uri, null, selection, args, null)) {
            return cursor.getCount();
        }
    }

    /**
     * Returns the uri column of the measurement with the given bezeichnung, or null if none
     * matches. The same uri is passed to the server's getMeasurement, so it keys the row on both
     * sides.
     */
    private String localUri(String name) {
        try (Cursor cursor = resolver.query(CloudContract.Measurement.URI, null, "bezeichnung = ?", new String[] { name }, null)) {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("uri")) : null;
        }
    }

    @Test
    public void syncFillsTheAppUploadsReadoutsAndNotifies() throws Exception {
        // A gzipped readout sits in the sync folder before the sync. Afterwards the server must
        // hold one upload flagged gzip, and the file must be gone.
        File pending = new File(DeviceMemorySync.getFolder(app), "auslesung.ebtm");
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(pending))) {
            out.write(new byte[] { 1, 2, 3 });
        }
        SyncResult result = AndroidHost.sync(account);
        assertFalse(result.toString(), result.hasError());

        // The counts match what the server offers at the start: two measurements, four reports,
        // and the archive row looked up by its name.
        assertEquals(2, count(CloudContract.Measurement.URI, null));
        assertEquals(4, count(CloudContract.Report.URI, null));
        assertEquals(1, count(CloudContract.MeasurementArchiv.URI, "bezeichnung = ?", "Lüftung Halle"));
        // Reads the preferences the sync stored before the getters are checked.
        Preferences.read(app);
        assertEquals("Max Monteur", Preferences.getEmployeeName());
        assertEquals("Muster Haustechnik GmbH", Preferences.getMandatorFirma());
        assertTrue(Preferences.getMandatorLogo().length() > 0);

        List<JSONObject> uploads = server.getUploads();
        assertEquals(1, uploads.size());
        assertTrue(uploads.get(0).getJSONObject("deviceMemory[ressource]").getBoolean("gzip"));
        assertTrue(uploads.get(0).getJSONObject("deviceMemory[extra]").has("timezone"));
        assertFalse(pending.exists());

        // Notification id 1 carries the title for new measurements and id 2 the title for new
        // reports.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Neue Messungen", shadowOf(shadowOf(notifications).getNotification(1)).getContentTitle());
        assertEquals("Neue Berichte", shadowOf(shadowOf(notifications).getNotification(2)).getContentTitle());
    }

    @Test
    public void theFiveMeasurementCasesAndTheChangeHashes() throws Exception {
        AndroidHost.sync(account);
        String keller = localUri("Heizung Keller");
        String dach = localUri("Warmwasser Dach");
        assertNotNull(keller);

        // edited and deleted locally
        ContentValues values = new ContentValues();
        // One measurement is edited and one deleted locally. After the sync the server has the new
        // extra and no dach, and the admin path, which counts deleted rows too, shows only one row
        // left.
        values.put("extra", "Objekt Süd");
        resolver.update(CloudContract.Measurement.URI, values, "uri = ?", new String[] { keller });
        resolver.delete(CloudContract.Measurement.URI, "uri = ?", new String[] { dach });
        AndroidHost.sync(account);
        assertEquals("Objekt Süd", server.getMeasurement(keller).getString("extra"));
        assertNull(server.getMeasurement(dach));
        assertEquals(1, count(Uri.parse(CloudContract.CONTENT_URI + "admin/measurement"), null));

        // the server's answers to those changes come with the next sync; after it nothing has
        // changed, and the hashes skip the lists
        AndroidHost.sync(account);
        // before marks where this sync's requests begin in the server's log, so the sublist holds
        // exactly the requests of the last sync.
        int before = server.getRequests().size();
        AndroidHost.sync(account);
        assertEquals(List.of("GET /rest/"), server.getRequests().subList(before, server.getRequests().size()));

        // newer on the server
        server.changeMeasurement(keller, "name", "Heizung Keller Ost");
        // After a rename on the server, the local row keeps the same uri and takes the new name.
        AndroidHost.sync(account);
        assertEquals(keller, localUri("Heizung Keller Ost"));

        // gone on the server
        server.removeMeasurement(keller);
        // Once the server drops the measurement, the next sync removes it locally as well, and the
        // admin path then counts zero rows.
        AndroidHost.sync(account);
        assertEquals(0, count(Uri.parse(CloudContract.CONTENT_URI + "admin/measurement"), null));
    }

    @Test
    public void whatFailedIsSyncedAgainNextTime() throws Exception {
        // a measurement that could not be fetched
        server.refuse(request -> request.startsWith("GET /rest/measurement/") && !request.equals("GET /rest/measurement/"));
        assertTrue(AndroidHost.sync(account).hasError());
        server.refuse(request -> false);
        AndroidHost.sync(account);
        assertEquals(2, count(CloudContract.Measurement.URI, null));

        // an edit that could not be uploaded
        String keller = localUri("Heizung Keller");
        ContentValues values = new ContentValues();
        values.put("extra", "Objekt West");
        resolver.update(CloudContract.Measurement.URI, values, "uri = ?", new String[] { keller });
        // Only PUT requests are refused. The edit is not lost, and the next sync sends it.
        server.refuse(request -> request.startsWith("PUT "));
        assertTrue(AndroidHost.sync(account).hasError());
        server.refuse(request -> false);
        AndroidHost.sync(account);
        assertEquals("Objekt West", server.getMeasurement(keller).getString("extra"));
    }

    @Test
    public void aReportDeletedHereIsLeftOutOfTheUpload() throws Exception {
        AndroidHost.sync(account);
        String keller = localUri("Heizung Keller");
        // The first report the server lists for keller is deleted locally. After the sync, the
        // server's list for that measurement must not contain it, and the admin path shows the
        // local row is gone too.
        String report = server.getMeasurement(keller).getJSONArray("reports").getJSONObject(0).getString("uri");
        assertEquals(1, resolver.delete(CloudContract.Report.URI, "uri = ?", new String[] { report }));
        AndroidHost.sync(account);
        assertFalse(server.getMeasurement(keller).getJSONArray("reports").toString().contains(report));
        assertEquals(0, count(Uri.parse(CloudContract.CONTENT_URI + "admin/report"), "uri = ?", report));
    }

    @Test
    public void aSyncLeavesNoThreadBehind() throws Exception {
        // the first sync starts the app's one shared request queue
        AndroidHost.sync(account);
        // Threads alive now are exempt, so only threads that first appear during the second sync
        // are checked.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        AndroidHost.sync(account);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // the readers of IR screens that earlier tests left resumed start pool threads at any
            // time; the sync starts none
            if (thread.getName().startsWith("pool-"))
                continue;
            // Each new thread gets up to five seconds to end before it counts as left behind.
            if (!before.contains(thread))
                thread.join(5000);
            assertFalse(thread.getName(), !before.contains(thread) && thread.isAlive());
        }
    }

    @Test
    public void aRefusedTokenIsDropped() throws Exception {
        AccountManager accountManager = AccountManager.get(app);
        // A token the server does not accept is stored. The sync must count one auth exception,
        // remove the token, and write neither measurements nor the employee_name preference.
        accountManager.setAuthToken(account, AndroidHost.ACCOUNT_TYPE, "veraltet");
        SyncResult result = AndroidHost.sync(account);
        assertEquals(1, result.stats.numAuthExceptions);
        assertNull(accountManager.peekAuthToken(account, AndroidHost.ACCOUNT_TYPE));
        assertEquals(0, count(CloudContract.Measurement.URI, null));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("employee_name"));
    }
}
