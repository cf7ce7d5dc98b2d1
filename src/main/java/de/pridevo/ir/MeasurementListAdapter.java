/*
 * Turns each cursor row of measurements into a list item: two plain text fields, a compact start
 * and stop time range, and two optional extra lines that disappear when empty. The start and stop
 * columns are parsed as timestamps with a numeric offset and then formatted again with patterns
 * that leave out the year, month or day whenever they repeat the current year or the start. A
 * single Calendar field serves every bind and is set again before each read. Any view missing from
 * the row layout is skipped, so layouts with fewer fields also work.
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

public class MeasurementListAdapter extends SelectionCursorAdapter {

	private final LayoutInflater layoutInflater;
	private Context context;
	private final int layout;
	/**
	 * Shared by the constructor and every bind, so each use must call setTime before reading
	 * fields from it.
	 */
	private Calendar calendar = Calendar.getInstance();
	/**
	 * Set once when the adapter is built and not refreshed afterwards.
	 */
	private int yearNow;

	public MeasurementListAdapter(Context context, int resource, int checkBoxID) {
		super(context, resource, checkBoxID);
		this.context = context;
		this.layout = resource;
		layoutInflater = LayoutInflater.from(context);
		calendar.setTime(new Date());
		yearNow = calendar.get(Calendar.YEAR);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Passing false for attachToRoot is needed because the list adds the returned row to the
		// parent itself.
		return layoutInflater.inflate(this.layout, parent, false);
	}

	@Override
	public void bindCustomView(View view, Context context, Cursor cursor) {
		TextView textViewSN = (TextView) view.findViewById(R.id.textViewSerialnumber);
		// Each view is filled only if the layout has it, so a null lookup simply skips that
		// column.
		if (textViewSN != null)
			textViewSN.setText(cursor.getString(cursor.getColumnIndexOrThrow("seriennummer")));
		TextView textViewName = (TextView) view.findViewById(R.id.textViewName);
		if (textViewName != null)
			textViewName.setText(cursor.getString(cursor.getColumnIndexOrThrow("bezeichnung")));
		TextView textViewDateStart = (TextView) view.findViewById(R.id.textViewDateStart);
		TextView textViewDateStop = (TextView) view.findViewById(R.id.textViewDateStop);
		if (textViewDateStart != null && textViewDateStop != null) {
			String dateStart = cursor.getString(cursor.getColumnIndexOrThrow("dateStart"));
			String dateStop = cursor.getString(cursor.getColumnIndexOrThrow("dateStop"));
			// The cast gives access to applyPattern while keeping the locale's date symbols, so
			// month names from MMM below are localized.
			SimpleDateFormat formatter = (SimpleDateFormat) DateFormat.getMediumDateFormat(this.context);
			// The Z part accepts a numeric offset such as +0100. Text of another shape raises
			// ParseException, which blanks both views below.
			formatter.applyPattern("yyyy-MM-dd'T'HH:mm:ssZ");
			try {
				Date startDate = formatter.parse(dateStart);
				Date stopDate = formatter.parse(dateStop);
				// Calendar uses the default time zone, so day, month and year are local values
				// after the offset is applied.
				calendar.setTime(startDate);
				int dayStart = calendar.get(Calendar.DAY_OF_MONTH);
				int monthStart = calendar.get(Calendar.MONTH);
				int yearStart = calendar.get(Calendar.YEAR);
				calendar.setTime(stopDate);
				int dayStop = calendar.get(Calendar.DAY_OF_MONTH);
				int monthStop = calendar.get(Calendar.MONTH);
				int yearStop = calendar.get(Calendar.YEAR);
				boolean thisyear = false;
				boolean sameday = false;
				boolean samemonth = false;
				boolean sameyear = false;
				// Only the start year is compared with the current year.
				if (yearNow == yearStart)
					thisyear = true;
				// The nesting means sameday implies samemonth and samemonth implies sameyear.
				if (yearStart == yearStop) {
					sameyear = true;
					if (monthStart == monthStop) {
						samemonth = true;
						if (dayStart == dayStop)
							sameday = true;
					}
				}
				// leave out the date parts that are redundant
				String patternStart = "d. MMM";
				// For example, if the start is in the current year and the stop is on the same
				// day, the start pattern becomes "d. MMM HH:mm" and the stop pattern "HH:mm".
				if (!thisyear)
					patternStart += " y";
				patternStart += " HH:mm";
				String patternStop = "";
				// Because sameday already implies samemonth, this is true exactly when the days
				// differ, including across months and years. The trailing space lets the later
				// parts append directly.
				if (!samemonth || !sameday)
					patternStop = "d. MMM ";
				
				// The stop shows its year whenever it differs from the start year, even if the
				// start year is the current one.
				if (!sameyear)
					patternStop += "y ";
				patternStop += "HH:mm";
				formatter.applyPattern(patternStart);
				textViewDateStart.setText(formatter.format(startDate));
				formatter.applyPattern(patternStop);
				textViewDateStop.setText(formatter.format(stopDate));
			} catch (ParseException e) {
				// Both views are cleared so a recycled row does not keep the previous row's dates.
				textViewDateStart.setText("");
				textViewDateStop.setText("");
			}
		}
		TextView textViewDeviceExtra1 = (TextView) view
				.findViewById(R.id.textViewDeviceExtra1);
		if (textViewDeviceExtra1 != null) {
			String extra = cursor.getString(cursor
					.getColumnIndexOrThrow("deviceExtra1"));
			// isEmpty is true for both null and "". GONE removes the line from the layout
			// completely.
			if (!TextUtils.isEmpty(extra)) {
				textViewDeviceExtra1.setText(extra);
				textViewDeviceExtra1.setVisibility(View.VISIBLE);
			} else {
				// The visibility is set in both branches because a recycled row may still be
				// hidden or shown from its previous binding.
				textViewDeviceExtra1.setVisibility(View.GONE);
			}
		}
		TextView textViewDeviceExtra2 = (TextView) view
				.findViewById(R.id.textViewDeviceExtra2);
		if (textViewDeviceExtra2 != null) {
			String extra = cursor.getString(cursor
					.getColumnIndexOrThrow("deviceExtra2"));
			if (!TextUtils.isEmpty(extra)) {
				textViewDeviceExtra2.setText(extra);
				textViewDeviceExtra2.setVisibility(View.VISIBLE);
			} else {
				textViewDeviceExtra2.setVisibility(View.GONE);
			}
		}
	}

}
