/*
 * Binds report template rows and decides whether a template still needs input. The decision uses
 * two JSON columns: fieldDescription, an array of field definitions, and fieldContent, an object
 * of values keyed by field id. The row checkbox is disabled while any required edittext field is
 * empty. The public isInputNeeded(int) answers a broader question, namely whether the template
 * defines any fields at all.
 */
package de.pridevo.ir;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeasurementReportAdapter extends SelectionCursorAdapter {

	private final LayoutInflater layoutInflater;
	private int checkbox;
	private int layout;

	public MeasurementReportAdapter(Context context, int resource, int checkBoxID) {
		super(context, resource, checkBoxID);
		this.layout = resource;
		this.checkbox = checkBoxID;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return layoutInflater.inflate(this.layout, parent, false);
	}

	@Override
	public void bindCustomView(View view, Context context, Cursor cursor) {
		// This is the same checkbox id that was passed to the superclass constructor.
		CheckBox checkBox = (CheckBox) view.findViewById(this.checkbox);
		if (checkBox != null) {
			if (isInputNeeded(cursor.getString(cursor
                    .getColumnIndexOrThrow("fieldDescription")),cursor.getString(cursor
                    .getColumnIndexOrThrow("fieldContent"))))
				checkBox.setEnabled(false);
			else
				checkBox.setEnabled(true);
		}
		TextView textViewName = (TextView) view.findViewById(R.id.textViewName);
		if (textViewName != null)
			textViewName.setText(cursor.getString(cursor.getColumnIndexOrThrow("templateName")));
		TextView textViewDescription = (TextView) view.findViewById(R.id.textViewDescription);
		if (textViewDescription != null)
			textViewDescription.setText(cursor.getString(cursor.getColumnIndexOrThrow("templateDescription")));
	}

	/**
	 * Returns true when the row's fieldDescription parses to a non-empty array, and false for an
	 * empty array or unparsable text. getItem moves the adapter's cursor to that position.
	 */
	public boolean isInputNeeded(int position) {
		Cursor cursor = (Cursor) getItem(position);
		String fieldDescription = cursor.getString(cursor.getColumnIndexOrThrow("fieldDescription"));
		JSONArray fieldDescriptionJSON = null;
		boolean inputNeeded = false;
		try {
			fieldDescriptionJSON = new JSONArray(fieldDescription);
			if (fieldDescriptionJSON.length() > 0)
				inputNeeded = true;
		} catch (JSONException e) {
		}
		return inputNeeded;
	}
	
	/**
	 * For example, the description [{"id":"a","type":"edittext","required":true}] with content {}
	 * gives true, and with {"a":"x"} it gives false. Checkbox fields and fields that are not
	 * required never count.
	 */
	private boolean isInputNeeded(String fieldDescription, String fieldContent) {
		JSONArray fieldDescriptionJSON = null;
		boolean inputNeeded = false;
		try {
			fieldDescriptionJSON = new JSONArray(fieldDescription);
			JSONObject fieldContentJSON = null;			
			try {
				fieldContentJSON = new JSONObject(fieldContent);
			} catch (JSONException e) {
				// Unparsable content is treated as an empty object, so every required edittext
				// field counts as missing.
				fieldContentJSON = new JSONObject();
			}
			for(int i = 0; i < fieldDescriptionJSON.length(); i++) {
				// A non-object entry, or a required field without id or type, throws. The catch
				// below then returns whatever was found before that entry.
				JSONObject field = (JSONObject) fieldDescriptionJSON.get(i);
				if (field.optBoolean("required", false)) {
					String id = field.getString("id");
					String type = field.getString("type");
					if (type.equals("edittext")) {
						if (fieldContentJSON.optString(id, "").isEmpty()) {
							inputNeeded = true;
							// One missing field is enough to stop the loop.
							break;
						}
					}
				}
			}
		} catch (JSONException e) {
		}
		return inputNeeded;
	}

}
