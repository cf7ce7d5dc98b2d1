/*
 * Base CursorAdapter that adds multi-selection by row id. It keeps a set of checked ids, binds
 * each row's checkbox to that set, and tells an optional listener about changes, while subclasses
 * fill the rest of the row in bindCustomView. Because selection is keyed by id rather than
 * position, it survives cursor swaps. Ids stay in the set until deselected or cleared, even if a
 * new cursor no longer contains them.
 */
package de.pridevo.ir;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CursorAdapter;

import java.util.ArrayList;
import java.util.HashSet;

public abstract class SelectionCursorAdapter extends CursorAdapter  {

    /**
     * Set of checked row ids; adding an id twice has no effect.
     */
    private HashSet<Long> itemChecked;
    private OnSelectionChanged onSelectionChangedListener = null;
    private final int checkbox;

    /**
     * Receives the affected row id, or -1 after selectAll or deselectAll.
     */
    public static interface OnSelectionChanged {
        public abstract void onSelectionChanged(long id);
    }

    public SelectionCursorAdapter(Context context, int layout, int checkbox) {
        // Starts with no cursor and flags 0; the cursor arrives later through swapCursor.
        super(context, null, 0);
        this.checkbox = checkbox;
        itemChecked = new HashSet<Long>();
    }

    public abstract void bindCustomView(View view, Context context, Cursor cursor);

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final int position = cursor.getPosition();
        final long id = getItemId(position);
        CheckBox checkBox = (CheckBox) view.findViewById(checkbox);
        if (checkBox != null) {
            // The listener is replaced on every bind because views are recycled, so the captured
            // id must belong to the row now shown. setChecked does not fire click listeners, so
            // setting the state here cannot loop.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (((CheckBox) v).isChecked()) {
                        itemChecked.add(id);
                    } else {
                        itemChecked.remove(id);
                    }
                    notifySelectionChanged(getItemId(position));
                }
            });
            checkBox.setChecked(itemChecked.contains(id));
        }
        bindCustomView(view, context, cursor);
    }

    public void setOnSelectionChangedListener(OnSelectionChanged onSelectionChangedListener) {
        this.onSelectionChangedListener = onSelectionChangedListener;
    }

    private void notifySelectionChanged(long id) {
        if (onSelectionChangedListener != null) {
            onSelectionChangedListener.onSelectionChanged(id);
        }
    }

    public ArrayList<Long> getSelectedIds() {
        // Returns a copy, so callers cannot change the selection through it; its order follows the
        // HashSet and is not defined.
        ArrayList<Long> items = new ArrayList<>(itemChecked);
        return items;
    }

    public void selectAll() {
        // Adds the ids of every row in the current cursor; notifyDataSetChanged then rebinds so
        // the checkboxes show it.
        for (int position=0; position< getCount(); position++) {
            itemChecked.add(getItemId(position));
        }
        super.notifyDataSetChanged();
        notifySelectionChanged(-1);
    }

    public void deselectAll() {
        itemChecked.clear();
        super.notifyDataSetChanged();
        notifySelectionChanged(-1);
    }

    public void toggleSelection(int position) {
        long id = getItemId(position);
        // add returns false when the id was already present, and then it is removed; toggling
        // takes a single branch.
        if (!itemChecked.add(id)) {
            itemChecked.remove(id);
        }

        super.notifyDataSetChanged();
        notifySelectionChanged(id);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
