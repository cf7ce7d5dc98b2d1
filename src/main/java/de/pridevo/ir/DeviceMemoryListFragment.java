/*
 * Lists stored device readouts from the content provider, sorted by serial number, and lets the
 * user select rows to delete them or send their files by mail. Row taps and the header checkbox
 * change the adapter's selection, and the fragment is registered to hear every change in
 * onSelectionChanged. That method opens the contextual action mode while anything is selected and
 * closes it when nothing is. Ending the action mode clears the selection, which keeps the two in
 * step. processSend is static, so other screens can send readouts given a context and a list of
 * ids.
 */
package de.pridevo.ir;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.FileProvider;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import de.pridevo.cloudcontract.CloudContract;
import de.pridevo.ir.pref.Preferences;

import java.io.File;
import java.util.ArrayList;

public class DeviceMemoryListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		View.OnClickListener, AdapterView.OnItemClickListener, ActionMode.Callback,
		SelectionCursorAdapter.OnSelectionChanged {
	public static final String EXTRA_SEND_IDS = "de.pridevo.ir.sendids";
	private static final String TAG = DeviceMemoryListFragment.class.getName();

	// Data
	private DeviceMemoryListAdapter adapter;

	// View
	private ActionMode actionMode = null;
	private CheckBox checkBoxSelection;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		actionBar.setSubtitle(R.string.drawer_item_devicememory);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_devicememory, container, false);

		checkBoxSelection = (CheckBox) view.findViewById(R.id.checkBoxSelection);
		checkBoxSelection.setOnClickListener(this);

		// The adapter is created before the loader starts, so onLoadFinished always has an adapter
		// to give the cursor to.
		adapter = new DeviceMemoryListAdapter(getActivity(), R.layout.fragment_devicememory_item, R.id.checkBoxSelection);
		adapter.setOnSelectionChangedListener(this);
		// The loader id is arbitrary here; onCreateLoader ignores it.
		getLoaderManager().initLoader(0, null, this);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The adapter is attached in onStart, after onCreateView has built the view that
		// getListView returns.
		getListView().setAdapter(adapter);
		getListView().setFocusable(false);
		getListView().setOnItemClickListener(this);
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		// The ids are final so that the delete confirmation listener below can use them when Yes
		// is pressed.
		final ArrayList<Long> ids = adapter.getSelectedIds();

		switch(item.getItemId()) {
			case R.id.menu_delete:
				AlertDialog.Builder builderDeleteItems = new AlertDialog.Builder(getActivity());
				builderDeleteItems.setMessage(R.string.file_sure_delete);
				builderDeleteItems.setCancelable(false);
				builderDeleteItems.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						processDelete(ids);
						adapter.notifyDataSetChanged();
						// Finishing leads to onDestroyActionMode, which clears the selection and
						// resets the field.
						if(actionMode != null) {
							actionMode.finish();
						}
					}
				});
				// No only closes the dialog; the selection and the action mode stay as they were.
				builderDeleteItems.setNegativeButton(R.string.no, null);
				builderDeleteItems.show();

				return true;
			case R.id.menu_send:
				// Sending keeps the action mode open and the selection unchanged.
				processSend(getActivity(), ids);

				return true;
			default:
				return false;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Checkbox aktualisieren
		adapter.toggleSelection(position);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.checkBoxSelection) {
			// Alle Items (de)selektieren
			if(checkBoxSelection.isChecked()) {
				adapter.selectAll();
			} else {
				adapter.deselectAll();
			}
		}
	}

	/**
	 * Selektion registiert
	 *
	 * @param position ID des selektierten Items
	 */
	@Override
	public void onSelectionChanged(long position) {
		int count = adapter.getSelectedIds().size();
		if(count > 0) {
			// ActionMode starten
			if(actionMode == null) {
				actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(this);
			}
			// The header checkbox shows checked only when every row is selected: for example, 3 of
			// 3 checks it and 2 of 3 clears it.
			if(count == adapter.getCount()) {
				checkBoxSelection.setChecked(true);
			} else {
				checkBoxSelection.setChecked(false);
			}
		} else {
			if(actionMode != null) {
				actionMode.finish();
			}
			checkBoxSelection.setChecked(false);
		}
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Clearing the field lets the next selection start a new mode. Deselecting here means that
		// closing the mode with its own done button also drops the selection.
		actionMode = null;
		adapter.deselectAll();
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.actionmode_devicememory_list, menu);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// False tells the framework that the menu built in onCreateActionMode needs no change.
		return false;
	}

	/**
	 * Löscht die Einträge in IDs und die dazugehörigen Dateien
	 *
	 * @param ids Liste mit IDs
	 */
	private void processDelete(ArrayList<Long> ids) {
		// Each row is deleted through its own item URI; this method does not touch any files
		// itself.
		for(long id : ids) {
			Uri uri = ContentUris.withAppendedId(CloudContract.DeviceMemory.URI, id);
			getActivity().getContentResolver().delete(uri, null, null);
		}
	}

	/**
	 * Versendet die Datensätze als E-Mail
	 *
	 * @param context Context
	 * @param ids     List mit Ids der Datensatz-URI
	 */
	public static void processSend(Context context, ArrayList<Long> ids) {
		ContentResolver contentResolver = context.getContentResolver();
		Uri fileUri;
		ArrayList<Uri> uriList = new ArrayList<Uri>();

		for(long id : ids) {
			// Datei finden
			Uri uri = ContentUris.withAppendedId(CloudContract.DeviceMemory.URI, id);
			// Only the serial number and file path columns are requested for the row.
			Cursor cursor = contentResolver.query(uri, new String[]{
					"seriennummer", "_data"
			}, null, null, null);
			// An id with no matching row is skipped and adds nothing to the attachment list.
			if(!cursor.moveToFirst()) {
				cursor.close();
				continue;
			}
			cursor.getString(cursor.getColumnIndex("seriennummer"));
			String path = cursor.getString(cursor.getColumnIndex("_data"));
			cursor.close();
			// The raw path is turned into a content URI through FileProvider, so the receiving app
			// can open the file with the read grant set below.
			fileUri = FileProvider.getUriForFile(context, "de.pridevo.ir.file.provider", new File(path));
			uriList.add(fileUri);
		}

		// If no id resolved to a row, for example when the list is empty, a toast is shown and no
		// intent is started.
		if(uriList.size() == 0) {
			Toast.makeText(context, R.string.no_sending_data, Toast.LENGTH_LONG).show();
			return;
		}

		Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		// The read grant lets the chosen app open the FileProvider URIs in EXTRA_STREAM.
		emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		emailIntent.setType("application/octet-stream");

		emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);

		String address = Preferences.getEmailaddress();
		// The recipient and subject are added only when the stored preference is non-empty;
		// otherwise the mail app leaves those fields blank.
		if(address != null && address.length() != 0) {
			String[] recipients = new String[]{address};
			emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
		}

		String subject = Preferences.getEmailsubject();
		if(subject != null && subject.length() != 0) {
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}

		try {
			context.startActivity(emailIntent);
		} catch(ActivityNotFoundException activityNotFoundException) {
			Toast.makeText(context, R.string.no_sending_app, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Erzeugt einen neuen Loader
	 *
	 * @param id   Wird nicht benutzt
	 * @param args Wird nicht benutzt
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri uri = CloudContract.DeviceMemory.URI;

		// A null projection loads all columns, including the two that the adapter binds.
		return new CursorLoader(getActivity(), uri, null, null, null, "seriennummer");
	}

	/**
	 * Cursor wird gebraucht
	 *
	 * @param loader Loader
	 * @param data   Cursor
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor hands back the old cursor without closing it; the loader owns and closes its
		// cursors.
		adapter.swapCursor(data);
	}

	/**
	 * Cursor wird nicht mehr gebraucht
	 *
	 * @param loader Loader
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor.
		adapter.swapCursor(null);
	}
}
