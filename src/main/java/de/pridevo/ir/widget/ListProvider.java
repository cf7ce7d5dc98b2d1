/*
 * Feeds the home-screen widget's list with one row per uncompleted measurement, read from a cursor
 * over CloudContract.Measurement.URI. The cursor stays null until onDataSetChanged runs, so the
 * host must call that before getCount, getItemId or getViewAt; each refresh replaces it and
 * onDestroy closes it. Each row shows name, serial number and a reformatted start date, and
 * carries its own item URI for the list's click template.
 */
package de.pridevo.ir.widget;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import de.pridevo.cloudcontract.CloudContract;
import de.pridevo.ir.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ListProvider implements RemoteViewsService.RemoteViewsFactory {

    private Context context = null;
    private Cursor cursor;
    private String dateFormat;

    public ListProvider(Context context, Intent intent) {
        this.context = context;
        this.dateFormat = context.getString(R.string.measurement_date_string);
    }

    @Override
    public int getCount() {
        return cursor.getCount();
    }

    @Override
    public long getItemId(int position) {
        cursor.moveToPosition(position);
        return cursor.getLong(cursor.getColumnIndex("_id"));
    }

    @Override
    public RemoteViews getViewAt(int position) {
        cursor.moveToPosition(position);
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_measurement_item);

        // set name, serialnumber and date
        rv.setTextViewText(R.id.textViewName, cursor.getString(cursor.getColumnIndex("bezeichnung")));

        // If parsing fails, dateStr keeps the raw stored text, so the row shows it unchanged
        // instead of dropping the date.
        String dateStr = cursor.getString(cursor.getColumnIndexOrThrow("dateStart"));

        // The "Z" pattern letter reads offsets written as +0100, which is the form the stored
        // dates use.
        SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.GERMANY);
        try {
            Date d = dbFormat.parse(dateStr);
            dateStr = new SimpleDateFormat(dateFormat, Locale.GERMAN).format(d);
        } catch (ParseException e) {
        }

        rv.setTextViewText(R.id.textViewSerialnumber, cursor.getString(cursor.getColumnIndex("seriennummer")) + " (" + dateStr + ")");

        Intent fillIntent = new Intent();
        // The fill-in intent merges with the template set in WidgetProvider, so a tap opens that
        // activity with extra "uri" set to the base URI plus this row's _id.
        Uri uriElement = ContentUris.withAppendedId(CloudContract.Measurement.URI, getItemId(position));
        fillIntent.putExtra("uri", uriElement);
        rv.setOnClickFillInIntent(R.id.linearLayoutWidgetMeasurementItem, fillIntent);
        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        // use default loading view
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // only one list item type
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        // IDs are the rows' _id values, so they stay with the same measurement across requeries.
        return true;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        // update cursor
        if (cursor != null) {
            // The old cursor is released before the requery replaces it; on the first call it is
            // still null.
            cursor.close();
        }

        String where = "completed = 0";

        // Only uncompleted measurements, newest start first; the stored dates end in an offset such
        // as +0100, which datetime() cannot read, and the text itself sorts by time.
        cursor = context.getContentResolver().query(CloudContract.Measurement.URI, null, where, null, "dateStart DESC");
    }

    @Override
    public void onDestroy() {
        if (cursor != null) {
            cursor.close();
        }
    }
}
