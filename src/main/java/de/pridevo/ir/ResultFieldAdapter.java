/*
 * Shows result fields from a JSON array as rows of "name:" and "content unit", where each element
 * is a JSON object with name, content and an optional unit. A null array gives an empty list.
 * getView recycles rows through a RowHolder kept in each view's tag, so findViewById runs only
 * when a row is first inflated.
 */
package de.pridevo.ir;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultFieldAdapter extends BaseAdapter {

    private static final String TAG = ResultFieldAdapter.class.getCanonicalName();

    private Context context;
    /**
     * May be null; getCount then reports 0.
     */
    private JSONArray resultFields;

    public ResultFieldAdapter(Context context, JSONArray resultFields) {
        this.context = context;
        this.resultFields = resultFields;
    }

    /**
     * The number of items in the list
     * @see android.widget.ListAdapter#getCount()
     */
    @Override
    public int getCount() {
        return resultFields == null ? 0 : resultFields.length();
    }

    /**
     * Returns the result field object at the given position.
     *
     * @see android.widget.ListAdapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        try {
            // JSONArray.get throws JSONException for an index out of range, and that case returns
            // null.
            return resultFields.get(position);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Use the array index as a unique id.
     *
     * @see android.widget.ListAdapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // Ids are array positions, so they only mean something for the array currently held.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // With one view type, any recycled view fits any position.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * Make a view to hold each row.
     *
     * @see android.widget.ListAdapter#getView(int, android.view.View,
     *      android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        JSONObject resultField = (JSONObject) getItem(position);

        RowHolder holder = null;

        // block for caching the row element data
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the layout params of the item layout's root are not
            // applied.
            convertView = inflater.inflate(R.layout.fragment_resultfield_list_item, null);
            holder = new RowHolder();
            holder.textViewName = (TextView) convertView.findViewById(R.id.textViewName);
            holder.textViewContent = (TextView) convertView.findViewById(R.id.textViewContent);
            convertView.setTag(holder);
        } else {
            holder = (RowHolder) convertView.getTag();
        }
        // optString gives "" for a missing key, so a field without a name shows as ":".
        String name = resultField.optString("name");
        String content = resultField.optString("content");
        // isNull is true for both a missing key and JSON null, and either case leaves unit null.
        String unit = resultField.isNull("unit") ? null : resultField.optString("unit");

        holder.textViewName.setText(name+":");
        // Example: content "12.5" with unit "bar" shows "12.5 bar"; with a null or empty unit it
        // shows "12.5".
        if (TextUtils.isEmpty(unit)) {
            holder.textViewContent.setText(content);
        } else {
            holder.textViewContent.setText(content+ " " +unit);
        }

        return convertView;
    }

    private class RowHolder {
        TextView textViewName;
        TextView textViewContent;
    }
}
