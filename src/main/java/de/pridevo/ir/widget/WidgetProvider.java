/*
 * Keeps the app's home-screen widgets in step with measurement data. onUpdate builds each widget's
 * layout: two buttons that open MainActivity at a drawer section, and a list backed by
 * WidgetService. Once per process, it also registers a content observer on the measurement URI. A
 * change under that URI reaches the observer on a shared background thread, which tells every
 * widget of this provider to refresh its list, so ListProvider requeries. The observer, thread and
 * handler sit in static fields because provider instances are short-lived, and onDisabled drops
 * the observer when the last widget goes.
 */
package de.pridevo.ir.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.RemoteViews;

import de.pridevo.cloudcontract.CloudContract;
import de.pridevo.ir.DrawerFragment;
import de.pridevo.ir.MainActivity;
import de.pridevo.ir.MeasurementActivity;
import de.pridevo.ir.R;

public class WidgetProvider extends AppWidgetProvider {

    /**
     * The widget IDs are looked up at change time rather than stored, so widgets added after
     * registration are refreshed too.
     */
    public class WidgetDataObserver extends ContentObserver {

        private AppWidgetManager appWidgetManager;
        private ComponentName componentName;

        public WidgetDataObserver(AppWidgetManager mgr, ComponentName cn, Handler h) {
            super(h);
            appWidgetManager = mgr;
            componentName = cn;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // The data has changed, so notify the widget that the collection view needs to be updated.
            // In response, the factory's onDataSetChanged() will be called which will requery the
            // cursor for the new data.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(componentName), R.id.listViewWidget);
        }

        /**
         * Older callback without a URI; forwarded so both callbacks do the same refresh.
         */
        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }
    }

    private static final String TAG = WidgetProvider.class.getName();
    private static HandlerThread workerThread;
    private static Handler workerQueue;
    private static WidgetDataObserver widgetDataObserver;

    public WidgetProvider() {
        // Observer callbacks are delivered on this thread's looper, off the main thread. Each
        // broadcast gets a new provider, and all of them share the one thread.
        if (workerThread == null) {
            workerThread = new HandlerThread("WidgetProvider-Worker");
            workerThread.start();
            workerQueue = new Handler(workerThread.getLooper());
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        ContentResolver r = context.getContentResolver();
        // Registered with notifyForDescendants true, so changes to single item URIs (base URI plus
        // an appended id) also trigger a refresh. The observer keeps the AppWidgetManager from the
        // first onUpdate that creates it.
        if (widgetDataObserver == null) {
            ComponentName cn = new ComponentName(context, WidgetProvider.class);
            widgetDataObserver = new WidgetDataObserver(appWidgetManager, cn, workerQueue);
            r.registerContentObserver(CloudContract.Measurement.URI, true, widgetDataObserver);
        }

        // Every widget ID passed in gets a freshly built layout; an empty array updates nothing
        // but still ensures the observer exists.
        for (int i = 0, N = appWidgetIds.length; i < N; ++i) {
            RemoteViews widget = updateWidgetListView(context, appWidgetIds[i]);
            appWidgetManager.updateAppWidget(appWidgetIds[i], widget);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        // The last widget is gone, so its observer is too; the next onUpdate registers a new one.
        if (widgetDataObserver != null) {
            context.getContentResolver().unregisterContentObserver(widgetDataObserver);
            widgetDataObserver = null;
        }
        super.onDisabled(context);
    }

    private RemoteViews updateWidgetListView(Context context, int appWidgetId) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget);
        Intent i;

        i = new Intent(context, MainActivity.class);
        i.putExtra(MainActivity.EXTRA_OPEN, DrawerFragment.SELECTION_READOUT);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Extras are ignored when PendingIntents are matched, so the intent's own URI form is put
        // into its data to make the two MainActivity intents differ. Without it, both buttons
        // would share request code 0 and one PendingIntent, and FLAG_UPDATE_CURRENT would make
        // both open the same section.
        i.setData(Uri.parse(i.toUri(Intent.URI_INTENT_SCHEME)));
        rv.setOnClickPendingIntent(R.id.buttonReadout, PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT));

        i = new Intent(context, MainActivity.class);
        i.putExtra(MainActivity.EXTRA_OPEN, DrawerFragment.SELECTION_REPORTS);
        // Here data is set before the flags, so the URI form carries no flags, but it still
        // differs from the readout intent by its extra.
        i.setData(Uri.parse(i.toUri(Intent.URI_INTENT_SCHEME)));
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        rv.setOnClickPendingIntent(R.id.buttonReports, PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT));

        i = new Intent(context, WidgetService.class);
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The widget ID ends up in the data, so service intents for different widgets are not
        // equal and each widget's list is bound to its own factory.
        i.setData(Uri.parse(i.toUri(Intent.URI_INTENT_SCHEME)));
        rv.setRemoteAdapter(R.id.listViewWidget, i);
        // Template for row clicks; each row's fill-in intent from ListProvider adds the "uri"
        // extra that picks the measurement.
        rv.setPendingIntentTemplate(R.id.listViewWidget, PendingIntent.getActivity(context, 0, new Intent(context, MeasurementActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
        // The list host shows textViewEmpty when the cursor has no rows.
        rv.setEmptyView(R.id.listViewWidget, R.id.textViewEmpty);

        return rv;
    }
}
