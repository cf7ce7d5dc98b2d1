/*
 * Renders a read-only row for each element of a JSON array of field objects, reading each
 * element's type, name and content. getItemViewType maps type "edittext" to a text row and
 * "checkbox" to a row with on and off images. getView inflates the matching layout, or reuses a
 * recycled one through a holder kept in the view tag.
 */
package de.pridevo.ir;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportFieldShowAdapter extends BaseAdapter {
	@SuppressWarnings("unused")
	private static final String TAG = ReportFieldShowAdapter.class.getName();

	/**
	 * View type values handed to the ListView; they must stay below getViewTypeCount().
	 */
	private static final int TYPE_EDITTEXT = 1;
	private static final int TYPE_CHECKBOX = 2;

	private Context context;
	private JSONArray field;

	public ReportFieldShowAdapter(Context context, JSONArray field) {
		this.context = context;
		this.field = field;
	}

	// Required
	public int getCount() {
		return field.length();
	}

	// Required
	public Object getItem(int position) {
		try {
			// An index outside the array throws JSONException, so callers get null.
			return field.get(position);
		} catch (JSONException jsonException) {
			return null;
		}
	}

	// Needed by ListView
	public long getItemId(int position) {
		// The position doubles as the id, so ids are only stable while the array is unchanged.
		return position;
	}

	// Required
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// Elements are cast to JSONObject, so each array entry must be an object.
		JSONObject object = (JSONObject) getItem(position);

		switch(getItemViewType(position))
		{
		case TYPE_EDITTEXT: 
			EditTextHolder holderEditText;
			if (convertView == null) {
				LayoutInflater inflater = 
					(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.fragment_reportfield_show_list_edittext, null);

				holderEditText = new EditTextHolder();
				holderEditText.textViewName = (TextView) convertView.findViewById(R.id.textViewName);
				holderEditText.textViewContent = (TextView) convertView.findViewById(R.id.textViewContent);
				convertView.setTag(holderEditText);
			} else {
				// A recycled view of this type already carries its EditTextHolder in the tag, so
				// findViewById is skipped.
				holderEditText = (EditTextHolder) convertView.getTag();
			}
			view = convertView;
			if (object.optBoolean("required", false)) {
				holderEditText.textViewName.setText(object.optString("name") + ":");
			} else {
				holderEditText.textViewName.setText(object.optString("name") + ":");
			}
			// A missing content key shows an empty string; for example
			// {"type":"edittext","name":"Note"} gives "Note:" above an empty text.
			holderEditText.textViewContent.setText(object.optString("content", ""));
			break;
		case TYPE_CHECKBOX:
			CheckBoxHolder holderCheckBox;
			if (convertView == null) {
				LayoutInflater inflater = 
					(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.fragment_reportfield_show_list_checkbox, null);

				holderCheckBox = new CheckBoxHolder();
				holderCheckBox.textViewName = (TextView) convertView.findViewById(R.id.textViewName);
				holderCheckBox.imageViewCheckBoxOn = (ImageView) convertView.findViewById(R.id.imageViewCheckBoxOn);
				holderCheckBox.imageViewCheckBoxOff = (ImageView) convertView.findViewById(R.id.imageViewCheckBoxOff);
				convertView.setTag(holderCheckBox);
			} else {
				holderCheckBox = (CheckBoxHolder) convertView.getTag();
			}
			view = convertView;
			holderCheckBox.textViewName.setText(object.optString("name", "") + ":");
			// Exactly one of the two images is visible, and GONE keeps the hidden one from taking
			// space. A missing or non-boolean content shows the off image.
			if (object.optBoolean("content", false)) {
				holderCheckBox.imageViewCheckBoxOn.setVisibility(View.VISIBLE);
				holderCheckBox.imageViewCheckBoxOff.setVisibility(View.GONE);
			} else {
				holderCheckBox.imageViewCheckBoxOn.setVisibility(View.GONE);
				holderCheckBox.imageViewCheckBoxOff.setVisibility(View.VISIBLE);
			}
			break;
		default:
			view = null;
		}
		return view;
	}

	@Override
	public int getViewTypeCount() {
		// Must exceed the largest type value, 2, because view types run from zero up to this count
		// minus one.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		String type = ((JSONObject) getItem(position)).optString("type", "");
		if (type.equals("edittext"))
			return TYPE_EDITTEXT;
		if (type.equals("checkbox"))
			return TYPE_CHECKBOX;
		// Any other type, or no type at all, yields -1, for which getView builds no view.
		return -1;
	}

	private class EditTextHolder {
		TextView textViewName;
		TextView textViewContent;
	}

	private class CheckBoxHolder {
		TextView  textViewName;
		ImageView imageViewCheckBoxOn;
		ImageView imageViewCheckBoxOff;
	}
}
