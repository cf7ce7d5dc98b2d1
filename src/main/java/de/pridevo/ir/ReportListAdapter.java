/*
 * Binds each archived-report row from a cursor to its text views, on top of the checkbox handling
 * in SelectionCursorAdapter, whose bindView sets the checkbox and then calls bindCustomView.
 * newView inflates the constructor's layout, and bindCustomView fills whichever of the serial
 * number, start/stop time, name, three optional extras and template-name views that layout
 * contains. Start and stop timestamps are parsed from ISO-style text and reformatted compactly,
 * leaving out parts that repeat. The shared calendar and the current year are set up once in the
 * constructor.
 */
package de.pridevo.ir;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ReportListAdapter extends SelectionCursorAdapter {

    /**
     * Kept so bindCustomView can obtain the locale's medium date format.
     */
    private Context context;
    private final int layout;
    private final LayoutInflater layoutInflater;

    /**
     * Reused for every row to split parsed dates into day, month and year; each row overwrites its
     * state before reading it.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * Captured once in the constructor and not refreshed while the adapter lives.
     */
    private int yearNow;

    public ReportListAdapter(Context context, int layout, int checkbox) {
        super(context, layout, checkbox);
        this.context = context;
        this.layout = layout;
        layoutInflater = LayoutInflater.from(context);

        calendar.setTime(new Date());
        yearNow = calendar.get(Calendar.YEAR);
    }

    @Override
    public void bindCustomView(View view, Context context, Cursor cursor) {
        TextView textView;

        // Every view is looked up and null-checked, so the item layout may leave any of them out.
        textView = (TextView) view.findViewById(R.id.textViewSerialnumber);
        if (textView != null) {
            textView.setText(cursor.getString(cursor.getColumnIndexOrThrow("seriennummer")));
        }

        // Zeit
        textView = (TextView) view.findViewById(R.id.textViewDateStart);
        TextView textViewStop = (TextView) view.findViewById(R.id.textViewDateStop);
        if (textView != null && textViewStop != null) {
            String dateStartString = cursor.getString(cursor.getColumnIndexOrThrow("dateStart"));
            String dateStopString = cursor.getString(cursor.getColumnIndexOrThrow("dateStop"));
            // The cast assumes the platform returns a SimpleDateFormat; replacing its pattern
            // keeps the locale's month names while using custom patterns.
            SimpleDateFormat sdfMedium = (SimpleDateFormat)DateFormat.getMediumDateFormat(this.context);
            // Parsing pattern for the stored strings; Z accepts a numeric offset such as +0100.
            sdfMedium.applyPattern("yyyy-MM-dd'T'HH:mm:ssZ");
            try {
                Date dateStart = sdfMedium.parse(dateStartString);
                Date dateStop = sdfMedium.parse(dateStopString);

                calendar.setTime(dateStart);
                int dayStart = calendar.get(Calendar.DAY_OF_MONTH);
                int monthStart = calendar.get(Calendar.MONTH);
                int yearStart = calendar.get(Calendar.YEAR);

                calendar.setTime(dateStop);
                int dayStop = calendar.get(Calendar.DAY_OF_MONTH);
                int monthStop = calendar.get(Calendar.MONTH);
                int yearStop = calendar.get(Calendar.YEAR);

                // The checks are chained, so a stop on the same day number in another month or
                // year is not treated as the same day.
                boolean sameYearAsNow = yearNow == yearStart;
                boolean sameYear = yearStart == yearStop;
                boolean sameMonth = sameYear && monthStart == monthStop;
                boolean sameDayAndMonth = sameMonth && dayStart == dayStop;

                // Example: a start in the current year and a stop on the same day give "d. MMM
                // HH:mm" and "HH:mm", such as "5. Mar 09:00" and "17:30". A start in an earlier
                // year adds " y" to the start, and a stop in a different year than the start gets
                // "d. MMM y HH:mm".
                String formatStart = "d. MMM" + (sameYearAsNow?"":" y") + " HH:mm";
                String formatStop = (sameDayAndMonth?"":"d. MMM ") + (sameYear?"":"y ") + "HH:mm";

                // One formatter serves both dates, so its pattern has to be reapplied before each
                // format call.
                sdfMedium.applyPattern(formatStart);
                textView.setText(sdfMedium.format(dateStart));
                sdfMedium.applyPattern(formatStop);
                textViewStop.setText(sdfMedium.format(dateStop));
            } catch (ParseException e) {
                // Both views are cleared on a parse failure so that a recycled row does not keep
                // an earlier row's times.
                textView.setText("");
                textViewStop.setText("");
            }
        }

        textView = (TextView) view.findViewById(R.id.textViewName);
        if (textView != null) {
            textView.setText(cursor.getString(cursor.getColumnIndexOrThrow("bezeichnung")));
        }

        textView = (TextView) view.findViewById(R.id.textViewExtra);
        if (textView != null) {
            String extra = cursor.getString(cursor.getColumnIndexOrThrow("extra"));
            // An empty or null value hides the view with GONE. VISIBLE is set again in the other
            // branch because a recycled view may have been hidden by an earlier row.
            if (!TextUtils.isEmpty(extra)) {
                textView.setText(extra);
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }
        }

        // Same show-or-hide rule as the extra field above.
        textView = (TextView) view.findViewById(R.id.textViewDeviceExtra1);
        if (textView != null) {
            String extra1 = cursor.getString(cursor.getColumnIndexOrThrow("deviceExtra1"));
            if (!TextUtils.isEmpty(extra1)) {
                textView.setText(extra1);
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }
        }

        // Same show-or-hide rule as the extra field above.
        textView = (TextView) view.findViewById(R.id.textViewDeviceExtra2);
        if (textView != null) {
            String extra2 = cursor.getString(cursor.getColumnIndexOrThrow("deviceExtra2"));
            if (!TextUtils.isEmpty(extra2)) {
                textView.setText(extra2);
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }
        }

        textView = (TextView) view.findViewById(R.id.textViewReportName);
        if (textView != null) {
            textView.setText(cursor.getString(cursor.getColumnIndexOrThrow("reportTemplateName")));
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        // Not attached to the parent, because the ListView adds rows itself; passing the parent
        // still lets the root's layout params apply.
        return layoutInflater.inflate(layout, viewGroup, false);
    }

}
