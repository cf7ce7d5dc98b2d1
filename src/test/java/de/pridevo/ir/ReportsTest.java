package de.pridevo.ir;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.pridevo.CloudRule;
import de.pridevo.Await;
import de.pridevo.host.AndroidHost;
import de.pridevo.host.CloudServerStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** The report archive synced from the cloud stand-in: list, search, one report, its file, a link. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    @Rule
    public CloudRule cloud = new CloudRule();

    @Before
    public void setUp() throws Exception {
        // Syncing first fills the local archive, so the list has its row when MainActivity opens.
        AndroidHost.sync(cloud.account());
        // Mode 0 is `MODE_PRIVATE`.
        AndroidHost.app().getSharedPreferences("eula", 0).edit().putString("eula.accepted", "1").commit();
    }


    @Test
    public void archiveListSearchDetailsAndTheReportFile() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("open", DrawerFragment.SELECTION_REPORTS)).setup().get();
        ListView list = Await.rows(main, 1);
        assertEquals("Prüfbericht", ((TextView) list.getChildAt(0).findViewById(R.id.textViewReportName)).getText().toString());
        ReportListFragment fragment = (ReportListFragment) main.getSupportFragmentManager().findFragmentById(R.id.frameContent);
        // "Halle" still matches the one report (its detail name is "Lüftung Halle"), "Dach"
        // matches none, and the empty query shows it again.
        fragment.onQueryTextChange("Halle");
        Await.rows(main, 1);
        fragment.onQueryTextChange("Dach");
        Await.rows(main, 0);
        fragment.onQueryTextChange("");
        list = Await.rows(main, 1);
        shadowOf(list).performItemClick(0);
        // The click only records the started intent, so ReportActivity is built from that same
        // intent below.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), open.getComponent().getClassName());

        // The storage permission is granted before the report screen is built, so it starts with
        // writing allowed.
        shadowOf(AndroidHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, open).setup().get();
        // The report is loaded asynchronously; its name is awaited for up to 10000 ms before the
        // other views are checked.
        Await.until("report", () -> "Lüftung Halle".equals(((TextView) report.findViewById(R.id.textViewName)).getText().toString()), 10000);
        assertEquals("55501234", ((TextView) report.findViewById(R.id.textViewSerialnumber)).getText().toString());
        assertEquals(2, ((LinearLayout) report.findViewById(R.id.linearLayoutFields)).getChildCount());
        // With no first extra value, that row is hidden; the show button stays hidden until the
        // file is downloaded.
        assertEquals(View.GONE, report.findViewById(R.id.tableRowDeviceExtra1).getVisibility());
        assertEquals(View.GONE, report.findViewById(R.id.buttonShow).getVisibility());

        report.findViewById(R.id.buttonDownload).performClick();
        // `completeDownloads` finishes the download started by the click, which makes the show
        // button visible.
        AndroidHost.completeDownloads();
        assertEquals(View.VISIBLE, report.findViewById(R.id.buttonShow).getVisibility());
        report.findViewById(R.id.buttonShow).performClick();
        Intent show = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, show.getAction());
        assertEquals("text/plain", show.getType());
        // The file is exposed under the app's file provider, not as a file path.
        assertTrue(show.getData().toString().startsWith("content://de.pridevo.ir.file.provider/downloads/report-"));
        report.findViewById(R.id.buttonSend).performClick();
        Intent send = shadowOf(report).getNextStartedActivity();
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The send intent shares the same URI that was shown.
        assertEquals(show.getData(), streams.get(0));
    }

    @Test
    public void theSearchOfTheListOutlivesTheProcess() throws Exception {
        Intent intent = new Intent().putExtra("open", DrawerFragment.SELECTION_REPORTS);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Await.rows(controller.get(), 1);
        ((ReportListFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.frameContent)).onQueryTextChange("Dach");
        Await.rows(controller.get(), 0);
        // The saved bundle seeds a new MainActivity, as after the process was killed. Zero rows
        // prove the "Dach" filter came back, not just the list.
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        MainActivity restored = Robolectric.buildActivity(MainActivity.class, intent).setup(state).get();
        ListView list = restored.findViewById(android.R.id.list);
        // Waits until the adapter exists and has its cursor, since `getCount` before that would
        // not reflect the query.
        Await.until("loaded", () -> list.getAdapter() != null && ((CursorAdapter) list.getAdapter()).getCursor() != null, 10000);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void aLinkOpensItsReportAndAnUnknownOneIsTold() throws Exception {
        // The first archive entry's `uri` is appended to the archive link path.
        String uri = cloud.server.getArchive().get(0).getString("uri");
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://live.service.example/measurementarchiv/" + uri))).setup().get();
        Await.until("report", () -> "Lüftung Halle".equals(((TextView) report.findViewById(R.id.textViewName)).getText().toString()), 10000);

        ReportActivity unknown = Robolectric.buildActivity(ReportActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://live.service.example/measurementarchiv/unbekannt"))).setup().get();
        // An unknown link finishes the activity at once and explains that with a toast.
        assertTrue(unknown.isFinishing());
        assertEquals("Dieser Bericht ist unbekannt", ShadowToast.getTextOfLatestToast());
    }
}
