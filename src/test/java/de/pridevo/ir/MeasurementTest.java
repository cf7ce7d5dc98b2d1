/*
 * Tests the measurement list, the measurement screen and the report-field editor on data fetched
 * from a server by a sync. CloudRule supplies the server and the account. setUp syncs once, so the
 * two measurements and their reports are in the local provider before any activity starts, and it
 * also accepts the licence. The helpers measurement and column read the provider directly, so the
 * tests can compare what the screens show or write with the stored rows. A later sync checks that
 * a deletion, the report fields, the signature and completion all reach the server.
 */
package de.pridevo.ir;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.pridevo.CloudRule;
import de.pridevo.Await;
import de.pridevo.cloudcontract.CloudContract;
import de.pridevo.host.AndroidHost;
import de.pridevo.host.CloudServerStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The measurement list and the measurement screen, on measurements synced from the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MeasurementTest {

    /**
     * The rule's server and account are the ones every test here reads from and syncs against.
     */
    @Rule
    public CloudRule cloud = new CloudRule();

    private CloudServerStandIn server;
    private Account account;
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        server = cloud.server;
        account = cloud.account();
        AndroidHost.sync(account);
        resolver = AndroidHost.app().getContentResolver();
        AndroidHost.app().getSharedPreferences("eula", 0).edit().putString("eula.accepted", "1").commit();
    }

    /**
     * Finds the first measurement whose bezeichnung equals the name and builds its item URI from
     * the first column. It fails the test when no row matches.
     */
    private Uri measurement(String name) {
        try (Cursor cursor = resolver.query(CloudContract.Measurement.URI, null, "bezeichnung = ?", new String[] { name }, null)) {
            assertTrue(cursor.moveToFirst());
            return Uri.withAppendedPath(CloudContract.Measurement.URI, cursor.getString(0));
        }
    }

    /**
     * Reads one column of the first row at the URI as a string, so flags such as completed or
     * requested compare against "1".
     */
    private String column(Uri uri, String column) {
        try (Cursor cursor = resolver.query(uri, new String[] { column }, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        }
    }


    @Test
    public void listShowsOpenMeasurementsNewestFirstSearchesDeletesAndOpens() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("open", DrawerFragment.SELECTION_MEASUREMENTS)).setup().get();
        // With both open measurements listed newest first, Warmwasser Dach is at row 0.
        ListView list = Await.rows(activity, 2);
        assertEquals("Warmwasser Dach", ((TextView) list.getChildAt(0).findViewById(R.id.textViewName)).getText().toString());

        MeasurementListFragment fragment = (MeasurementListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.frameContent);
        // The search filters the list in the background. "Keller" leaves one row, and an empty
        // query brings both back.
        fragment.onQueryTextChange("Keller");
        list = Await.rows(activity, 1);
        fragment.onQueryTextChange("");
        list = Await.rows(activity, 2);

        // Row 1 is Heizung Keller. Tapping it starts MeasurementActivity with that measurement's
        // provider URI in the "uri" extra.
        shadowOf(list).performItemClick(1);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(MeasurementActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(measurement("Heizung Keller"), open.getParcelableExtra("uri"));

        ((CheckBox) list.getChildAt(0).findViewById(R.id.checkBoxSelection)).performClick();
        // Delete asks for confirmation first. Once confirmed, the list drops to one row.
        fragment.onActionItemClicked(null, new RoboMenuItem(R.id.menu_delete));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.rows(activity, 1);
        // marked as deleted, and gone from the server with the next sync
        String uri = server.getMeasurements().get(1).getString("uri");
        AndroidHost.sync(account);
        assertNull(server.getMeasurement(uri));
    }

    @Test
    public void searchLeavesOutADeletedMeasurement() throws Exception {
        // Deleting through the provider hides the row from the list, and a search matching its
        // name then finds nothing.
        resolver.delete(measurement("Heizung Keller"), null, null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("open", DrawerFragment.SELECTION_MEASUREMENTS)).setup().get();
        Await.rows(activity, 1);
        ((MeasurementListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frameContent))
                .onQueryTextChange("Keller");
        Await.rows(activity, 0);
    }

    @Test
    public void theSearchAndTheResultFieldsOutliveTheProcess() throws Exception {
        Intent intent = new Intent().putExtra("open", DrawerFragment.SELECTION_MEASUREMENTS);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Await.rows(main.get(), 2);
        ((MeasurementListFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.frameContent))
                .onQueryTextChange("Keller");
        Await.rows(main.get(), 1);
        // Saving the list activity's state and rebuilding from it must keep the "Keller" search,
        // so the restored list shows one row.
        Bundle state = new Bundle();
        main.saveInstanceState(state);
        Await.rows(Robolectric.buildActivity(MainActivity.class, intent).setup(state).get(), 1);

        intent = new Intent().putExtra("uri", measurement("Heizung Keller"));
        ActivityController<MeasurementActivity> shown = Robolectric.buildActivity(MeasurementActivity.class, intent).setup();
        // The result-fields dialog is opened from the menu, and the looper is idled so its
        // fragment is added before the state is saved.
        shadowOf(shown.get()).clickMenuItem(R.id.menu_resultfields);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        state = new Bundle();
        shown.saveInstanceState(state);
        MeasurementActivity restored = Robolectric.buildActivity(MeasurementActivity.class, intent).setup(state).get();
        // The restored activity must recreate the dialog under the "resultfields" tag in the
        // platform fragment manager. Its list then reloads both result fields.
        DialogFragment dialog = (DialogFragment) restored.getFragmentManager().findFragmentByTag("resultfields");
        Await.until("result fields", () -> {
            ListView list = dialog.getView().findViewById(android.R.id.list);
            return list.getAdapter() != null && list.getAdapter().getCount() == 2;
        }, 10000);
    }

    @Test
    public void anEditorWhoseReportIsGoneCloses() throws Exception {
        // Report id 999 is not in the provider, and the test waits for the editor to finish by
        // itself.
        ActivityController<ReportFieldActivity> controller = Robolectric.buildActivity(ReportFieldActivity.class,
                new Intent().putExtra("uri", Uri.withAppendedPath(CloudContract.Report.URI, "999"))).setup();
        Await.until("closed", controller.get()::isFinishing, 5000);
        controller.pause();
    }

    @Test
    public void reportsFieldsSignatureAndCompletionReachTheServer() throws Exception {
        Uri uri = measurement("Heizung Keller");
        // The server-side uri of the measurement is kept so it can be looked up on the server
        // after the final sync.
        String restUri = column(uri, "uri");
        ActivityController<MeasurementActivity> controller = Robolectric.buildActivity(MeasurementActivity.class,
                new Intent().putExtra("uri", uri)).setup();
        MeasurementActivity activity = controller.get();
        ListView reports = Await.rows(activity, 2);
        assertEquals("12345678", ((TextView) activity.findViewById(R.id.textViewSerialnumber)).getText().toString());
        assertEquals("Objekt Nord", ((EditText) activity.findViewById(R.id.editTextExtra)).getText().toString());
        // The Prüfbericht report at row 0 cannot be ticked yet, while row 1 can.
        assertEquals("Prüfbericht", ((TextView) reports.getChildAt(0).findViewById(R.id.textViewName)).getText().toString());
        assertFalse(reports.getChildAt(0).findViewById(R.id.checkBoxSelection).isEnabled());
        assertTrue(reports.getChildAt(1).findViewById(R.id.checkBoxSelection).isEnabled());

        // a report without fields is ticked by a tap
        shadowOf(reports).performItemClick(1);
        // Tapping the report without fields sets its requested column to 1. The report's id is
        // taken from the adapter row.
        Await.until("requested", () -> "1".equals(column(Uri.withAppendedPath(CloudContract.Report.URI,
                Long.toString(reports.getItemIdAtPosition(1))), "requested")), 5000);

        // one with fields opens the field editor; the required field filled, it can be ticked
        shadowOf(reports).performItemClick(0);
        // Tapping the report with fields starts ReportFieldActivity for a result instead of
        // ticking it.
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<ReportFieldActivity> fieldsController = Robolectric.buildActivity(ReportFieldActivity.class, edit).setup();
        ReportFieldActivity fields = fieldsController.get();
        ListView fieldList = Await.rows(fields, 2);
        // The asterisk marks the required field, and the test types a value into it.
        assertEquals("Kunde *", ((TextView) fieldList.getChildAt(0).findViewById(R.id.textViewName)).getText().toString());
        ((EditText) fieldList.getChildAt(0).findViewById(R.id.editTextContent)).setText("Stadtwerke");
        // Pressing back and pausing end the edit. The result intent flags the edit and is handed
        // to the measurement screen by hand.
        fields.onBackPressed();
        fieldsController.pause();
        Intent edited = shadowOf(fields).getResultIntent();
        assertTrue(edited.getBooleanExtra(ReportFieldEditFragment.RESULT_BOOLEAN_EDIT, false));
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, edited);
        // Rows are populated again on each check, and the row-0 checkbox becomes enabled once the
        // filled required field has been taken into account.
        Await.until("tickable", () -> { shadowOf(reports).populateItems();
            return reports.getChildAt(0).findViewById(R.id.checkBoxSelection).isEnabled(); }, 5000);
        reports.getChildAt(0).findViewById(R.id.checkBoxSelection).performClick();

        // signature saved, then replaced
        activity.findViewById(R.id.buttonSigning).performClick();
        Intent sign = shadowOf(activity).getNextStartedActivityForResult().intent;
        SigningActivity signing = Robolectric.buildActivity(SigningActivity.class, sign).setup().get();
        // The signing view is given a 500 by 200 size, so that the down, move and up events at
        // (10,10) and (200,150) draw a stroke inside it.
        signing.findViewById(R.id.signingView).layout(0, 0, 500, 200);
        long now = SystemClock.uptimeMillis();
        signing.findViewById(R.id.signingView).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        signing.findViewById(R.id.signingView).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 200, 150, 0));
        signing.findViewById(R.id.signingView).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 200, 150, 0));
        signing.findViewById(R.id.buttonSave).performClick();
        // The saved signature comes back as a string extra longer than 100 characters. Once it is
        // delivered, the measurement's signing column holds the same string.
        String png = shadowOf(signing).getResultIntent().getStringExtra(SigningActivity.EXTRA_SIGNING);
        assertTrue(png.length() > 100);
        shadowOf(activity).receiveResult(sign, Activity.RESULT_OK, shadowOf(signing).getResultIntent());
        assertEquals(png, column(uri, "signing"));

        ((EditText) activity.findViewById(R.id.editTextExtra)).setText("Objekt Nord, Keller 2");
        // Completing the measurement finishes the screen, and after the pause the completed column
        // reads 1.
        activity.findViewById(R.id.buttonComplete).performClick();
        assertTrue(activity.isFinishing());
        controller.pause();
        assertEquals("1", column(uri, "completed"));

        // After the sync, the server shows the measurement completed, with the same signature and
        // the edited extra text. It also holds three archive entries, and the second of them
        // contains the value typed into the editor.
        AndroidHost.sync(account);
        JSONObject onServer = server.getMeasurement(restUri);
        assertTrue(onServer.getBoolean("completed"));
        assertEquals(png, onServer.getString("signing"));
        assertEquals("Objekt Nord, Keller 2", onServer.getString("extra"));
        assertEquals(3, server.getArchive().size());
        assertTrue(server.getArchive().get(1).getString("field").contains("Stadtwerke"));
    }

    @Test
    public void scannedFieldValuesByTypeAndAWrongScan() throws Exception {
        Uri report;
        // Finds the Prüfbericht report by its template name and opens its field editor.
        try (Cursor cursor = resolver.query(CloudContract.Report.URI, null, "templateName = ?", new String[] { "Prüfbericht" }, null)) {
            assertTrue(cursor.moveToFirst());
            report = Uri.withAppendedPath(CloudContract.Report.URI, cursor.getString(0));
        }
        ReportFieldActivity activity = Robolectric.buildActivity(ReportFieldActivity.class,
                new Intent().putExtra("uri", report)).setup().get();
        Await.rows(activity, 2);
        // With no app resolving the scan intent, the scan item only shows a toast.
        shadowOf(activity).clickMenuItem(R.id.menu_scan);
        assertEquals("Keine Barcode-Scanner-App installiert", ShadowToast.getTextOfLatestToast());

        // Registering an activity for the scan action makes the same menu item start it for a
        // result, asking for QR codes only.
        Intent scan = new Intent("com.google.zxing.client.android.SCAN");
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new android.content.pm.ActivityInfo();
        scanner.activityInfo.packageName = "scanner";
        scanner.activityInfo.name = "Scan";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(scan, scanner);
        shadowOf(activity).clickMenuItem(R.id.menu_scan);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("QR_CODE", started.getStringExtra("SCAN_FORMATS"));

        ReportFieldEditFragment fragment = (ReportFieldEditFragment) activity.getFragmentManager()
                .findFragmentById(android.R.id.content);
        // The scan result is handed to the fragment directly, and its JSON is applied field by
        // field. The number 4711 for kunde is stored as the string "4711", the text for geprueft
        // is not kept, and the unknown key fremd is dropped.
        fragment.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT",
                "{\"kunde\": 4711, \"geprueft\": \"vielleicht\", \"fremd\": \"x\"}"));
        JSONObject content = new JSONObject(column(report, "fieldContent"));
        assertEquals("4711", content.getString("kunde"));
        assertFalse(content.has("geprueft"));
        assertFalse(content.has("fremd"));
        // A boolean value for geprueft is accepted and stored as true.
        fragment.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "{\"geprueft\": true}"));
        assertTrue(new JSONObject(column(report, "fieldContent")).getBoolean("geprueft"));

        // Text that is not JSON changes nothing and produces a toast saying the code holds no
        // valid field data.
        fragment.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "kein JSON"));
        assertEquals("Der gescannte Code enthält keine gültigen Felddaten", ShadowToast.getTextOfLatestToast());
    }
}
