package de.pridevo.ir;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import de.pridevo.cloud.sync.SyncHelper;
import de.pridevo.cloudcontract.CloudContract;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Zeigt eine Messung mit ihren Berichten. Angeforderte Berichte, Zusatz, Unterschrift und der
 * Abschluss werden über den Provider gespeichert und danach synchronisiert.
 */
public class MeasurementFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
		View.OnClickListener, AdapterView.OnItemClickListener, SelectionCursorAdapter.OnSelectionChanged {

	public static final String EXTRA_URI = "uri";

	private static final int LOADER_MEASUREMENT = 0;
	private static final int LOADER_REPORTS = 1;
	private static final int REQUEST_SIGNING = 1;
	private static final int REQUEST_REPORTFIELD = 2;

	public interface MeasurementCallback {
		void onMeasurementClose();
	}

	private MeasurementReportAdapter adapter;
	private EditText editTextExtra;
	private String extra;
	private String signing;
	// true while the ticks are taken over from the loaded rows, so that is not saved as a change
	private boolean loadingSelection = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_measurement, container, false);
		editTextExtra = (EditText) view.findViewById(R.id.editTextExtra);
		view.findViewById(R.id.buttonSigning).setOnClickListener(this);
		view.findViewById(R.id.buttonComplete).setOnClickListener(this);

		adapter = new MeasurementReportAdapter(getActivity(), R.layout.fragment_measurement_report_item,
				R.id.checkBoxSelection);
		adapter.setOnSelectionChangedListener(this);
		ListView listView = (ListView) view.findViewById(android.R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		getLoaderManager().initLoader(LOADER_MEASUREMENT, null, this);
		getLoaderManager().initLoader(LOADER_REPORTS, null, this);
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Der Zusatz wird nur geschrieben, wenn er geändert wurde.
		String text = editTextExtra.getText().toString();
		if (!TextUtils.equals(text, extra == null ? "" : extra)) {
			extra = text;
			ContentValues values = new ContentValues();
			values.put(CloudContract.Measurement.EXTRA, text);
			save(getShownUri(), values);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.option_menu_measurement, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_resultfields) {
			ResultFieldFragmentDialog.showDialog(getActivity(), "resultfields", getShownUri());
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.buttonSigning:
				Intent intent = new Intent(getActivity(), SigningActivity.class);
				intent.putExtra(SigningActivity.EXTRA_SIGNING, signing);
				startActivityForResult(intent, REQUEST_SIGNING);
				break;
			case R.id.buttonComplete:
				ContentValues values = new ContentValues();
				values.put(CloudContract.Measurement.COMPLETED, 1);
				save(getShownUri(), values);
				((MeasurementCallback) getActivity()).onMeasurementClose();
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Berichte mit Feldern werden bearbeitet, solche ohne Felder werden direkt angehakt.
		if (adapter.isInputNeeded(position)) {
			Intent intent = new Intent(getActivity(), ReportFieldActivity.class);
			intent.putExtra(ReportFieldEditFragment.EXTRA_URI, ContentUris.withAppendedId(CloudContract.Report.URI, id));
			startActivityForResult(intent, REQUEST_REPORTFIELD);
		} else {
			adapter.toggleSelection(position);
		}
	}

	@Override
	public void onSelectionChanged(long id) {
		if (loadingSelection || id < 0) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put(CloudContract.Report.REQUESTED, adapter.getSelectedIds().contains(id) ? 1 : 0);
		save(ContentUris.withAppendedId(CloudContract.Report.URI, id), values);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		if (requestCode == REQUEST_SIGNING) {
			// "" steht für eine gelöschte Unterschrift.
			signing = data.getStringExtra(SigningActivity.EXTRA_SIGNING);
			ContentValues values = new ContentValues();
			values.put(CloudContract.Measurement.SIGNING, signing);
			save(getShownUri(), values);
		} else if (requestCode == REQUEST_REPORTFIELD
				&& data.getBooleanExtra(ReportFieldEditFragment.RESULT_BOOLEAN_EDIT, false)) {
			SyncHelper.requestSync(getActivity());
		}
	}

	private void save(Uri uri, ContentValues values) {
		getActivity().getContentResolver().update(uri, values, null, null);
		SyncHelper.requestSync(getActivity());
	}

	private Uri getShownUri() {
		return (Uri) getArguments().getParcelable(EXTRA_URI);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		if (id == LOADER_REPORTS) {
			return new CursorLoader(getActivity(), CloudContract.Report.URI, null,
					CloudContract.Report.MEASUREMENT + " = ?", new String[] { getShownUri().getLastPathSegment() }, null);
		}
		return new CursorLoader(getActivity(), getShownUri(), null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (loader.getId() == LOADER_REPORTS) {
			adapter.swapCursor(cursor);
			// Die Haken folgen der Spalte "requested".
			loadingSelection = true;
			for (int position = 0; position < adapter.getCount(); position++) {
				Cursor report = (Cursor) adapter.getItem(position);
				boolean requested = report.getInt(report.getColumnIndexOrThrow(CloudContract.Report.REQUESTED)) > 0;
				if (requested != adapter.getSelectedIds().contains(adapter.getItemId(position))) {
					adapter.toggleSelection(position);
				}
			}
			loadingSelection = false;
			return;
		}
		if (!cursor.moveToFirst()) {
			((MeasurementCallback) getActivity()).onMeasurementClose();
			return;
		}
		View view = getView();
		((TextView) view.findViewById(R.id.textViewName)).setText(getString(cursor, CloudContract.Measurement.BEZEICHNUNG));
		((TextView) view.findViewById(R.id.textViewSerialnumber)).setText(getString(cursor, CloudContract.Measurement.SERIENNUMMER));
		((TextView) view.findViewById(R.id.textViewDateStart)).setText(formatDate(getString(cursor, CloudContract.Measurement.DATESTART)));
		((TextView) view.findViewById(R.id.textViewDateStop)).setText(formatDate(getString(cursor, CloudContract.Measurement.DATESTOP)));
		showRow(view, R.id.tableRowDeviceExtra1, R.id.textViewDeviceExtra1, getString(cursor, CloudContract.Measurement.DEVICEEXTRA1));
		showRow(view, R.id.tableRowDeviceExtra2, R.id.textViewDeviceExtra2, getString(cursor, CloudContract.Measurement.DEVICEEXTRA2));
		extra = getString(cursor, CloudContract.Measurement.EXTRA);
		editTextExtra.setText(extra);
		signing = getString(cursor, CloudContract.Measurement.SIGNING);
		boolean completed = cursor.getInt(cursor.getColumnIndexOrThrow(CloudContract.Measurement.COMPLETED)) > 0;
		view.findViewById(R.id.buttonComplete).setVisibility(completed ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == LOADER_REPORTS) {
			adapter.swapCursor(null);
		}
	}

	private static String getString(Cursor cursor, String column) {
		return cursor.getString(cursor.getColumnIndexOrThrow(column));
	}

	private static void showRow(View view, int rowId, int textId, String text) {
		((TextView) view.findViewById(textId)).setText(text);
		view.findViewById(rowId).setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
	}

	private String formatDate(String date) {
		if (date == null) {
			return "";
		}
		try {
			SimpleDateFormat format = new SimpleDateFormat(CloudContract.DATE_FORMAT, Locale.GERMANY);
			return new SimpleDateFormat(getString(R.string.measurement_date_string), Locale.GERMAN).format(format.parse(date));
		} catch (ParseException e) {
			return "";
		}
	}
}
