package de.pridevo.ir.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import de.pridevo.AppStatics;
import de.pridevo.host.AndroidHost;
import de.pridevo.host.CloudServerStandIn;
import de.pridevo.ir.DrawerFragment;
import de.pridevo.ir.MainActivity;
import de.pridevo.ir.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;
import java.util.stream.Collectors;

/** The home-screen widget on measurements synced from the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    @Test
    public void listsOpenMeasurementsAndItsButtonsOpenTheirSections() throws Exception {
        AppStatics.reset();
        CloudServerStandIn server = CloudServerStandIn.start();
        AndroidHost.useServer(server);
        AndroidHost.sync(AndroidHost.addAccount(server.getUser(), server.getPassword()));
        server.stop();

        AppWidgetManager manager = AppWidgetManager.getInstance(AndroidHost.app());
        // Robolectric builds the widget from the provider class and layout and returns its id,
        // used below both to get its view and to ask the service for its rows.
        int id = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget);
        View widget = shadowOf(manager).getViewFor(id);
        widget.findViewById(R.id.buttonReports).performClick();
        // Each call takes the oldest started intent off the queue, so the call below gets the
        // readout button's intent.
        Intent reports = shadowOf(AndroidHost.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), reports.getComponent().getClassName());
        // getIntExtra falls back to 0, so a missing "open" extra shows up as 0.
        assertEquals(DrawerFragment.SELECTION_REPORTS, reports.getIntExtra("open", 0));
        widget.findViewById(R.id.buttonReadout).performClick();
        assertEquals(1, shadowOf(AndroidHost.app()).getNextStartedActivity().getIntExtra("open", 0));

        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(WidgetService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // Loads the rows before they are counted or read, as a widget host does.
        rows.onDataSetChanged();
        assertEquals(2, rows.getCount());
        // The row is RemoteViews; apply inflates it into a real view so its texts can be read.
        View row = rows.getViewAt(0).apply(AndroidHost.app(), new FrameLayout(AndroidHost.app()));
        assertEquals("Warmwasser Dach", ((TextView) row.findViewById(R.id.textViewName)).getText().toString());
        // Only the start is compared, since the text goes on after the date.
        assertTrue(((TextView) row.findViewById(R.id.textViewSerialnumber)).getText().toString().startsWith("87654321 (10.12.2026 "));
        rows.onDestroy();

        // the system makes a provider for each broadcast, and they share one worker thread
        Set<Thread> workers = workerThreads();
        new WidgetProvider();
        new WidgetProvider();
        // The set holds the thread objects themselves, so any new worker thread makes the sets
        // unequal.
        assertEquals(workers, workerThreads());
    }

    /**
     * Takes every live thread whose name is exactly WidgetProvider-Worker.
     */
    private static Set<Thread> workerThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("WidgetProvider-Worker")).collect(Collectors.toSet());
    }
}
