/*
 * Binds stored device readouts from a cursor to list rows: the serial number column is shown
 * unchanged, and the read timestamp is parsed and reformatted with a display pattern taken from
 * resources. Row selection is handled by the SelectionCursorAdapter base, which gets the checkbox
 * id. This class only inflates rows and fills the part of each row beyond the checkbox.
 */
package de.pridevo.ir;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DeviceMemoryListAdapter extends SelectionCursorAdapter {


	// Data
	private Context context;

	// View
	private final String dateFormat;
	private final int layout;
	private final LayoutInflater layoutInflater;

    public DeviceMemoryListAdapter(Context context, int layout, int checkBoxId) {
		super(context, layout, checkBoxId);

		this.context = context;
		this.layout = layout;
		layoutInflater = LayoutInflater.from(context);
		// The display pattern is read once here and reused for every row bound later.
		dateFormat = context.getString(R.string.file_date_string);
	}

	@Override
	public void bindCustomView(View customView, Context context, Cursor cursorDeviceMemory) {
		TextView display;
		String seriennummer;
		Date date;
		String dateString;

		// Seriennummer
		display = customView.findViewById(R.id.textViewSerialnumber);
		// A row layout without one of the two text views still binds; the missing field is simply
		// skipped.
		if(display != null) {
			seriennummer = cursorDeviceMemory.getString(cursorDeviceMemory.getColumnIndexOrThrow("seriennummer"));
			display.setText(seriennummer);
		}

		// Datum mit Uhrzeit
		display = customView.findViewById(R.id.textViewDate);
		if(display != null) {
			dateString = cursorDeviceMemory.getString(cursorDeviceMemory.getColumnIndexOrThrow("dateread"));
			SimpleDateFormat simpleDateFormat = (SimpleDateFormat) DateFormat.getMediumDateFormat(this.context);
			// The stored column must match this pattern, including a numeric zone offset such as
			// +0100 for the trailing Z.
			simpleDateFormat.applyPattern("yyyy-MM-dd'T'HH:mm:ssZ");
			try {
				date = simpleDateFormat.parse(dateString);
				simpleDateFormat.applyPattern(dateFormat);
				// Formatting always uses the German locale, whatever the device locale, so any
				// month or weekday names in the pattern come out in German.
				display.setText(new SimpleDateFormat(dateFormat, Locale.GERMAN).format(date));
			} catch(ParseException e) {
				display.setText("");
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// The parent is passed only for layout parameters; the list attaches the row itself.
		return layoutInflater.inflate(layout, parent, false);
	}
}
