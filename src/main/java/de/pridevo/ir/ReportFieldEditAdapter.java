/*
 * Builds the edit form for a report's fields. Each element of the description array becomes one
 * row, shown as a labeled EditText or a CheckBox depending on its "type". Values are read from and
 * written into the content object under the field's "id", in place, so getContent returns the same
 * object with the edits applied. The edited flag records whether any value actually changed. Any
 * other type gets view type -1, and getView returns null for it.
 */
package de.pridevo.ir;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportFieldEditAdapter extends BaseAdapter {

	private static final String TAG = ReportFieldEditAdapter.class.getName();
	private JSONArray fieldDescription;
	private JSONObject fieldContent;
	private Context context;
	/**
	 * Set to true by the first change that differs from the stored value, and never reset.
	 */
	boolean edited;
	/**
	 * Views of type -1 are not recycled by the list. getViewTypeCount covers the values 1 and 2.
	 */
	private static final int TYPE_EDITTEXT = 1;
	private static final int TYPE_CHECKBOX = 2;

	private class EditTextHolder {
		TextView textViewName;
		EditText editTextContent;
		// listener of the field currently bound to this row
		TextWatcher textWatcher;
	}

	private class CheckBoxHolder {
		CheckBox checkBoxContent;
	}

	public ReportFieldEditAdapter(Context context, JSONArray description, JSONObject content) {
		this.context = context;
		fieldDescription = description;
		fieldContent = content;
		edited = false;
	}

	@Override
	public int getCount() {
		return fieldDescription.length();
	}

	@Override
	public Object getItem(int position) {
		try {
			return fieldDescription.get(position);
		} catch (JSONException e) {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids, so ids are not stable if the description array changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each array element is expected to be a JSONObject. Any other element fails this cast.
		JSONObject item = (JSONObject) getItem(position);
		final String id = item.optString("id");

		int type = getItemViewType(position);

		switch (type) {
		case TYPE_EDITTEXT:
			final EditTextHolder holderEdittext;
			if (convertView == null) {
				LayoutInflater layoutInflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = layoutInflater.inflate(R.layout.fragment_reportfield_edit_list_edittext,
						null);
				holderEdittext = new EditTextHolder();
				holderEdittext.textViewName = (TextView) convertView
						.findViewById(R.id.textViewName);
				holderEdittext.editTextContent = (EditText) convertView
						.findViewById(R.id.editTextContent);
				convertView.setTag(holderEdittext);
			} else {
				holderEdittext = (EditTextHolder) convertView.getTag();
			}
			// A trailing " *" marks a required field.
			if (item.optBoolean("required", false))
				holderEdittext.textViewName.setText(item.optString("name") + " *");
			else 
				holderEdittext.textViewName.setText(item.optString("name"));
			// The old watcher has to go before setText. Otherwise setText would fire it and store
			// this field's text under the previous field's id.
			if (holderEdittext.textWatcher != null)
				holderEdittext.editTextContent.removeTextChangedListener(holderEdittext.textWatcher);
			// The text is set before the new watcher is attached, so loading a value never calls
			// saveItem.
			holderEdittext.editTextContent.setText(fieldContent.optString(id, ""));
			holderEdittext.textWatcher = new TextWatcher() {

						@Override
						public void afterTextChanged(Editable s) {
							saveItem(id, s.toString());
						}

						@Override
						public void beforeTextChanged(CharSequence s,
								int start, int count, int after) {
						}

						@Override
						public void onTextChanged(CharSequence s, int start,
								int before, int count) {
						}
					};
			holderEdittext.editTextContent
					.addTextChangedListener(holderEdittext.textWatcher);
			break;
		case TYPE_CHECKBOX:
			final CheckBoxHolder holderCheckbox;
			if (convertView == null) {
				LayoutInflater layoutInflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = layoutInflater.inflate(R.layout.fragment_reportfield_edit_list_checkbox,
						null);
				holderCheckbox = new CheckBoxHolder();
				holderCheckbox.checkBoxContent = (CheckBox) convertView
						.findViewById(R.id.checkBoxContent);
				convertView.setTag(holderCheckbox);
			} else {
				holderCheckbox = (CheckBoxHolder) convertView.getTag();
			}
			holderCheckbox.checkBoxContent.setText(item.optString("name"));
			// A missing key shows the checkbox unchecked.
			holderCheckbox.checkBoxContent.setChecked(fieldContent.optBoolean(id, false));
			// setOnClickListener replaces the previous listener, so unlike the TextWatchers
			// nothing needs removing.
			holderCheckbox.checkBoxContent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox checkBox = (CheckBox) v;
					// The click arrives after the checkbox has toggled, so isChecked holds the new
					// state.
					saveItem(id,checkBox.isChecked());
				}
			});
			break;
		default:
			return null;
		}
		return convertView;
	};
	
	private void saveItem(String key, String value) {
		// A missing key counts as "", so setting "" on a field with no value changes nothing and
		// leaves edited false.
		if (!fieldContent.optString(key, "").equals(value)) { 
			try {
				fieldContent.put(key, value);
				this.edited = true;
			} catch (JSONException e) {
			}
		}
	}
	
	private void saveItem(String key, boolean value) {
		// A missing key counts as false, so unchecking a field that was never stored writes
		// nothing.
		if (fieldContent.optBoolean(key, false) != value) { 
			try {
				fieldContent.put(key, value);
				this.edited = true;
			} catch (JSONException e) {
			}
		}
	}
	
	public JSONObject getContent() {
		return fieldContent;
	}
	
	public boolean getEdited() {
		return edited;
	}

	@Override
    public int getItemViewType(int position) {
		JSONObject field = (JSONObject) getItem(position);
		String type = field.optString("type", "");
		if (type.equals("edittext"))
			return TYPE_EDITTEXT;
		else if (type.equals("checkbox"))
			return TYPE_CHECKBOX;
		else
			return -1;
    }

    @Override
    public int getViewTypeCount() {
        // Three view type slots are declared, so the values 1 and 2 fall inside the range.
        return 3;
    }
}
