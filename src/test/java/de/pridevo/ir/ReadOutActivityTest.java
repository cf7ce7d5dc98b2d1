package de.pridevo.ir;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import de.pridevo.Await;
import de.pridevo.host.IRAdapterStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** ReadOutActivity as another app starts it, with the IR adapter stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReadOutActivityTest {

    private IRAdapterStandIn adapter;

    @Before
    public void setUp() throws Exception {
        adapter = ReadoutFixture.prepare(true);
    }

    private ReadOutActivity open(Intent intent) throws InterruptedException {
        // `setup()` runs the lifecycle through resume. `connect` then waits up to 10000 ms until
        // the button reads "Auslesen".
        ReadOutActivity activity = Robolectric.buildActivity(ReadOutActivity.class, intent).setup().get();
        ReadoutFixture.connect(activity);
        return activity;
    }

    private static JSONObject awaitJson(Activity activity) throws Exception {
        // `isFinishing` turns true once the activity calls finish, so this waits up to 60000 ms
        // for the result to be set.
        Await.until("result", activity::isFinishing, 60000);
        // The result code is checked before the extra is parsed, so a cancelled readout fails here
        // and not with a JSONException on a missing string.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return new JSONObject(shadowOf(activity).getResultIntent().getStringExtra(ReadOutActivity.RESULT));
    }

    @Test
    public void jsonReadoutReturnsDeviceInfoMeasurementsAndResults() throws Exception {
        ReadOutActivity activity = open(new Intent().putExtra("read_json", true).putExtra("read_json_number", 0));
        ReadoutFixture.start(activity).performClick();
        JSONObject json = awaitJson(activity);
        assertEquals("Datenlogger", json.getString("type"));
        JSONArray measurements = json.getJSONArray("meas");
        assertEquals(3, measurements.length());
        assertEquals("Messung 2", measurements.getJSONObject(1).getString("name"));
        JSONObject results = measurements.getJSONObject(0).getJSONObject("result");
        assertEquals(3, results.length());
        assertEquals("Druck", results.getJSONObject("result2").getString("name"));
        // Only the first measurement carries a "result" object here, so `has` is used for the
        // second one; `getJSONObject` would throw.
        assertFalse(measurements.getJSONObject(1).has("result"));
    }

    @Test
    public void jsonReadoutOfOneMeasurementAndTheRefusedLicence() throws Exception {
        // With `read_json_number` 2, only the measurement named "Messung 3" comes back.
        ReadOutActivity activity = open(new Intent().putExtra("read_json", true).putExtra("read_json_number", 2));
        // The licence is withdrawn after connecting, so the first readout fails with the licence
        // toast but keeps the connection. Restoring it lets the same screen retry with a second
        // tap.
        adapter.setJsonLicence(false);
        ReadoutFixture.readout(activity, "Das Gerät hat keine JSON-Lizenz");
        assertFalse(activity.isFinishing());
        adapter.setJsonLicence(true);
        ReadoutFixture.start(activity).performClick();
        JSONArray measurements = awaitJson(activity).getJSONArray("meas");
        assertEquals(1, measurements.length());
        assertEquals("Messung 3", measurements.getJSONObject(0).getString("name"));
    }

    @Test
    public void ngpReadoutReturnsTheNewestMeasurementOfTheNewestSession() throws Exception {
        ReadOutActivity activity = open(new Intent().putExtra("read_ngp_json", true).putExtra("get_ngp_meas_list", true));
        ReadoutFixture.start(activity).performClick();
        // the app listens about ten seconds for the device's answer; the key is pressed within them
        Thread.sleep(2000);
        // Without this key press, the readout ends as in the next test.
        adapter.pressSendKey();
        JSONObject json = awaitJson(activity);
        // The value is a double, compared within 0.001.
        assertEquals(42.3, json.getDouble("value"), 0.001);
    }

    @Test
    public void ngpReadoutWithoutAnAnswerFromTheDeviceIsAnError() throws Exception {
        ReadOutActivity activity = open(new Intent().putExtra("read_ngp_json", true).putExtra("get_ngp_meas_list", true));
        // No send key is pressed, so the listening time runs out and the readout ends with
        // "Unbekanntes Gerät".
        ReadoutFixture.readout(activity, "Unbekanntes Gerät");
        assertFalse(activity.isFinishing());
    }

    @Test
    public void ngpReadoutWithoutAChoiceLeavesTheServiceFree() throws Exception {
        // Neither a measurement list nor a chosen measurement is requested. Disconnecting one
        // second after the tap must raise no alert dialog.
        ReadOutActivity activity = open(new Intent().putExtra("read_ngp_json", true));
        ReadoutFixture.start(activity).performClick();
        Thread.sleep(1000);
        shadowOf(activity).clickMenuItem(R.id.menu_disconnect);
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void ngpReadoutReturnsTheChosenMeasurement() throws Exception {
        ReadOutActivity activity = open(new Intent().putExtra("read_ngp_json", true).putExtra("read_ngp_meas", "1/1700000000"));
        ReadoutFixture.start(activity).performClick();
        assertEquals("Vorlauf", awaitJson(activity).getString("name"));
    }

    @Test
    public void fileReadoutReturnsTheDeviceMemoryUri() throws Exception {
        // The result is a URI, not JSON, so `awaitJson` is not used and the result code is not
        // checked.
        ReadOutActivity activity = open(new Intent().putExtra("read_mac", ReadoutFixture.ADDRESS));
        ReadoutFixture.start(activity).performClick();
        Await.until("result", activity::isFinishing, 60000);
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("content://de.pridevo.cloud.provider/devicememory/1", result.getData().toString());
        assertEquals("vnd.android.cursor.item/vnd.pridevo.devicememory", result.getType());
        // The read-grant bit must be set so the calling app may open the content URI.
        assertTrue((result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("Auslesen erfolgreich", ShadowToast.getTextOfLatestToast());
    }
}
