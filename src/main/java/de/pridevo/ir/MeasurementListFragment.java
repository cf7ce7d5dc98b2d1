/*
 * Lists measurements from a CursorLoader and lets the user open one, select several with
 * checkboxes, delete the selection and filter by text from a search view. The adapter holds the
 * selection. onSelectionChanged starts the action mode on the first selection, finishes it when
 * the selection is empty, and keeps the select-all checkbox in step. filterText is the only input
 * to the query: null lists measurements with completed = 0, while any other value searches five
 * columns regardless of completion. The filter is saved with the instance state and put back into
 * the search view when the menu is built. Deletes run in a background task and are followed by a
 * sync request.
 */
package de.pridevo.ir;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import de.pridevo.cloud.sync.SyncHelper;
import de.pridevo.cloudcontract.CloudContract;

import java.util.ArrayList;

public class MeasurementListFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AdapterView.OnItemClickListener,
		ActionMode.Callback, SelectionCursorAdapter.OnSelectionChanged,
		SearchView.OnQueryTextListener {

	/**
	 * onItemClick casts the host activity to this interface, so a host that does not implement it
	 * throws ClassCastException on the first tap.
	 */
	public interface MeasurementListCallback {
		public void onMeasurementListItemClick(Uri uri);
	}

	private static final String STATE_LISTVIEW = "listview";
	private static final String STATE_FILTER = "filter";

	private static final String TAG = MeasurementListFragment.class.getName();

	private MeasurementListAdapter adapter;
	private CheckBox checkBoxSelection;
	private ActionMode actionMode = null;
	/**
	 * Null means no filter. It is never an empty string, because onQueryTextChange turns empty
	 * text into null.
	 */
	private String filterText;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The cast requires an AppCompatActivity host with a support action bar.
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		((AppCompatActivity) getActivity()).getSupportActionBar()
				.setSubtitle(R.string.drawer_item_measurements);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without this flag onCreateOptionsMenu is not called, and the search view never appears.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View layout = inflater.inflate(
				R.layout.fragment_measurement_list, container, false);
		checkBoxSelection = (CheckBox) layout
				.findViewById(R.id.checkBoxSelection);
		checkBoxSelection.setOnClickListener(this);

		adapter = new MeasurementListAdapter(getActivity(),
				R.layout.fragment_measurement_list_item,
				R.id.checkBoxSelection);
		// Selection changes from row checkboxes come back through onSelectionChanged.
		adapter.setOnSelectionChangedListener(this);
		// restore the filter before the Loader reads it
		if (savedInstanceState != null)
			this.filterText = savedInstanceState.getString(STATE_FILTER);
		// init the Loader
		getLoaderManager().initLoader(0, null, this);
		return layout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// restore the list index
		if (savedInstanceState != null) {
			getListView().onRestoreInstanceState(
					savedInstanceState.getParcelable(STATE_LISTVIEW));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// save the list index and the filter
		outState.putParcelable(STATE_LISTVIEW, getListView()
				.onSaveInstanceState());
		outState.putString(STATE_FILTER, this.filterText);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Setting the adapter resets the scroll position, so the list state is captured first and
		// then reapplied.
		Parcelable listState = getListView().onSaveInstanceState();
		getListView().setAdapter(adapter);
		getListView().onRestoreInstanceState(listState);
		getListView().setFocusable(false);
		getListView().setOnItemClickListener(this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.option_menu_measurement_list, menu);
		final MenuItem mi = menu.findItem(R.id.menu_search);
		final SearchView searchView = (SearchView) MenuItemCompat
				.getActionView(mi);
		searchView.setIconifiedByDefault(true);
		searchView.setSubmitButtonEnabled(false);
		// When a filter was restored, the search item is expanded and the text is set after layout
		// via post. The listener is attached only after setQuery, so restoring the text does not
		// itself call onQueryTextChange and restart the loader.
		if (this.filterText != null) {
			mi.expandActionView();
			searchView.clearFocus();
			searchView.post(new Runnable() {
				@Override
				public void run() {
					searchView.setQuery(MeasurementListFragment.this.filterText,
							false);
					searchView.setOnQueryTextListener(MeasurementListFragment.this);
				}
			});
		} else {
			searchView.setOnQueryTextListener(this);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
		// With nothing selected, a tap opens the measurement. Once a selection exists, taps toggle
		// rows instead. Here id is the row's _id.
		if (adapter.getSelectedIds().size() == 0) {
			Uri singleUri = ContentUris.withAppendedId(
					CloudContract.Measurement.URI, id);
			((MeasurementListCallback) getActivity())
					.onMeasurementListItemClick(singleUri);
		} else {
			adapter.toggleSelection(position);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.checkBoxSelection:
				// The checkbox has already toggled when the click arrives, so its new state
				// decides between selecting and deselecting everything.
				if (checkBoxSelection.isChecked()) {
					adapter.selectAll();
				} else {
					adapter.deselectAll();
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onSelectionChanged(long count) {
		// The decision comes from the adapter's selected ids, not from the count argument.
		if (adapter.getSelectedIds().size() > 0) {
			// The null check keeps a second action mode from starting while one is active.
			if (actionMode == null) {
				actionMode = ((AppCompatActivity) getActivity())
						.startSupportActionMode(this);
			}
			// The header checkbox is checked only when every row of the current cursor is
			// selected.
			if (adapter.getSelectedIds().size() == adapter.getCount())
				checkBoxSelection.setChecked(true);
			else
				checkBoxSelection.setChecked(false);
		} else {
			// Finishing calls onDestroyActionMode, which clears actionMode and deselects all rows.
			if (actionMode != null)
				actionMode.finish();
			checkBoxSelection.setChecked(false);
		}
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.actionmode_measurement_list, menu);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false means the menu is not changed after creation.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode,
									   MenuItem item) {
		// The list obtained here, before the dialog opens, is the one deleted on confirmation.
		final ArrayList<Long> selected = adapter.getSelectedIds();
		switch (item.getItemId()) {
			case R.id.menu_delete:
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setMessage(R.string.file_sure_delete);
				// The dialog is not cancelable, so only the yes or no button closes it.
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								processDelete(selected);
								adapter.notifyDataSetChanged();
								// Finishing the mode also clears the selection through
								// onDestroyActionMode.
								if (actionMode != null)
									actionMode.finish();
							}
						});
				builder.setNegativeButton(R.string.no, null);
				builder.show();
				return true;
			default:
				return false;
		}
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		actionMode = null;
		adapter.deselectAll();
	}

	private void processDelete(final ArrayList<Long> deleteIds) {
		// The context is taken on the main thread, so the background loop never calls getActivity.
		final Context context = getActivity();
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				ContentResolver cr = context.getContentResolver();
				// One delete call is made per id, and a single sync request follows after all of
				// them.
				for (long id : deleteIds) {
					Uri selectedUri = ContentUris.withAppendedId(
							CloudContract.Measurement.URI, id);
					cr.delete(selectedUri, null, null);
				}
				SyncHelper.requestSync(context);
				return null;
			}
		}.execute();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		Uri uri = CloudContract.Measurement.URI;
		String selection = null;
		String[] selectionArgs = null;
		// For example, the filter "ab" turns all five arguments into "%ab%", which matches a
		// substring in any of the columns. A % or _ typed by the user acts as a LIKE wildcard.
		if (filterText != null) {
			selection = "extra LIKE ?"
					+ " OR seriennummer LIKE ?"
					+ " OR bezeichnung LIKE ?"
					+ " OR deviceExtra1 LIKE ?"
					+ " OR deviceExtra2 LIKE ?";
			selectionArgs = new String[] { "%" + filterText + "%",
					"%" + filterText + "%", "%" + filterText + "%",
					"%" + filterText + "%", "%" + filterText + "%" };
		} else {
			// Without a filter only rows with completed = 0 are listed. A filter drops this
			// condition.
			selection = "completed = 0";
		}
		// The stored dates end in an offset such as +0100, which datetime() cannot read; the text
		// itself sorts by time.
		return new CursorLoader(getActivity(), uri, null, selection,
				selectionArgs, "dateStart DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The loader keeps ownership of the cursors. swapCursor hands over the new one without
		// closing the old one.
		adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Passing null releases the adapter's reference before the loader closes the cursor.
		adapter.swapCursor(null);
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Filtering already happens on every change, so submit gets the SearchView's default
		// handling.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		if (TextUtils.isEmpty(newText)) {
			this.filterText = null;
		} else {
			this.filterText = newText;
		}
		// When the fragment is not visible, the new filterText is only stored, and it is still
		// saved with the instance state.
		if (isVisible()) {
			getLoaderManager().restartLoader(0, null, this);
		}
		return true;
	}
}
