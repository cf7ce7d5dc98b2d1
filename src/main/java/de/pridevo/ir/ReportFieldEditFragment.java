/*
 * Edits the stored field values of a single report row whose content URI comes from the fragment
 * arguments under EXTRA_URI. A CursorLoader reads the row. onLoadFinished then parses its
 * fieldDescription JSON array and fieldContent JSON object and hands both to a
 * ReportFieldEditAdapter, which drives the list. Values reach the provider on two paths: onPause
 * writes the adapter's content when it reports an edit, and a scan result from the menu is merged
 * into fieldContent by setContents and written at once. If the row is missing, the host activity
 * is cast to ReportFieldEditCallback and asked to close, so any host must implement it.
 */
package de.pridevo.ir;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportFieldEditFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = ReportFieldEditFragment.class.getName();

	public static final String EXTRA_URI = "uri";
	public static final String RESULT_BOOLEAN_EDIT = "edit";
	
	private ReportFieldEditAdapter adapter;
	private JSONArray  fieldDescription;
	private JSONObject fieldContent;
	private MenuItem menuItemScan;

	public interface ReportFieldEditCallback {
		public void onReportFieldEditClose();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called and the scan
		// entry can appear.
		setHasOptionsMenu(true);
	}

	// Neue View Hierarchie aufbauen
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_reportfield_edit_list, container, false);
		// Loader id 0 is the only loader here; onCreateLoader ignores both id and args and queries
		// getShownUri().
		getLoaderManager().initLoader(0, null, this);

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();

		// The row is updated only if the adapter reports an edit, so leaving the screen without
		// changes, or before the row has loaded, does not write to the provider.
		if (adapter == null)
			return;
		JSONObject content = adapter.getContent();
		if (adapter.getEdited()) {
			ContentValues cv = new ContentValues();
			cv.put("fieldContent", content.toString());
			getActivity().getContentResolver().update(getShownUri(), cv, null, null);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);
		menuInflater.inflate(R.menu.option_menu_reportfield_edit, menu);
		// Kept so that onLoadFinished can change the item's visibility once the fields are known,
		// even after the menu was already prepared.
		menuItemScan = menu.findItem(R.id.menu_scan);
	}

	// Scan-Menüpunkt nur anzeigen, wenn Felder vorhanden sind
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (menuItemScan != null) {
			if (adapter != null) {
				// Before the load finishes there is no adapter, so the entry stays hidden; a
				// template with no fields also hides it.
				menuItemScan.setVisible(!adapter.isEmpty());
			} else
				menuItemScan.setVisible(false);
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.menu_scan:
			processScan();
			return true;
		}
		return false;
	}

	private void processScan() {
		// The helper may return null, in which case nothing starts; request code 0 is the one
		// onActivityResult checks for.
		Intent intent = ScanIntentCreator.getIntent(getActivity(), ScanIntentCreator.QR_CODE_TYPES);
		if (intent != null)
			startActivityForResult(intent, 0);
	}
	
	boolean isEdited() {
		return adapter != null && adapter.getEdited();
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			String contents = intent.getStringExtra("SCAN_RESULT");
			try {
				// A scan whose text is not a JSON object lands in the catch and only shows a
				// toast; nothing is written.
				JSONObject object =  new JSONObject(contents);
				setContents(object);
				ContentValues cv = new ContentValues();
				cv.put("fieldContent", fieldContent.toString());
				// Writes the whole merged fieldContent right away, without consulting the edited
				// flag that onPause relies on.
				getActivity().getContentResolver().update(getShownUri(), cv, null, null);
			} catch (JSONException jsonException) {
				Toast.makeText(getActivity(), R.string.reporttemplate_scan_error, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Copies only those keys of the scanned object that match a field id in fieldDescription,
	 * converting each by that field's type. Example: description
	 * [{"id":"a","type":"edittext"},{"id":"b","type":"checkbox"}] and scan
	 * {"a":"x","b":true,"c":1} set a to "x" and b to true, while c is ignored. A value that cannot
	 * be read as the needed type, such as "yes" for a checkbox, is skipped silently. A description
	 * entry without id or type throws out to the caller's toast.
	 */
	private void setContents(JSONObject object) throws JSONException {
		Iterator<String> it = object.keys();
		while (it.hasNext()) {
			String key = it.next();
			for (int i=0; i<fieldDescription.length(); i++) {
				JSONObject fieldItem = fieldDescription.getJSONObject(i);
				if (fieldItem.getString("id").equals(key)) {
					String type = fieldItem.getString("type");
					try {
					if (type.equals("edittext"))
							fieldContent.put(key, object.getString(key));
					else if (type.equals("checkbox"))
							fieldContent.put(key, object.getBoolean(key));
					} catch (JSONException jsonException)  {
					}
				}
			}
		}
	}


	public Uri getShownUri() {
		// Arguments must hold a Uri under EXTRA_URI; the loader, onPause and onActivityResult all
		// work on this same row.
		return getArguments().getParcelable(EXTRA_URI);
	}

	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(getActivity(), getShownUri(), null, null, null, null);
	}


	// Wird vom Loader Framework aufgerufen		
	public void onLoadFinished(Loader<Cursor> loader, Cursor report) {
		// An empty cursor means the row no longer exists, so the else branch asks the host to
		// close the screen.
		if (report.moveToFirst()) {
			String templateName        = report.getString(report.getColumnIndex("templateName"));
			String templateDescription = report.getString(report.getColumnIndex("templateDescription"));
			String fieldDescriptionString   = report.getString(report.getColumnIndex("fieldDescription"));
			String fieldContentString   = report.getString(report.getColumnIndex("fieldContent"));

			ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			if (actionBar != null) {
				actionBar.setTitle(templateName);
				actionBar.setSubtitle(templateDescription);
			}

			// Parsed into locals and then assigned together, so both fields are replaced only
			// after each parse has settled on a value.
			JSONArray  _fieldDescription;
			JSONObject _fieldContent;

			try {
				_fieldDescription = new JSONArray(fieldDescriptionString);
			} catch (JSONException jsonException) {
				// An unparsable description yields an empty list, which leaves the adapter empty
				// and hides the scan entry.
				_fieldDescription = new JSONArray();
			}

			try {
				_fieldContent = new JSONObject(fieldContentString);
			} catch (JSONException jsonException)  {
				_fieldContent = new JSONObject();
			}
			fieldDescription = _fieldDescription;
			fieldContent     = _fieldContent;

			adapter = new ReportFieldEditAdapter(getActivity(), fieldDescription, fieldContent);
			getListView().setAdapter(adapter);
			// The menu may already be on screen, so visibility is updated here as well as in
			// onPrepareOptionsMenu.
			if (menuItemScan != null)
				menuItemScan.setVisible(!adapter.isEmpty());
		} else {
			((ReportFieldEditCallback) getActivity()).onReportFieldEditClose();
		}
	}

	public void onLoaderReset(Loader<Cursor> loader) {}
}
