/*
 * Shows one report row: device name and serial number, start and stop dates, extra text, optional
 * device extras and a read-only list of fields, plus a menu entry for result fields when the row
 * has any. The row's resource column holds a remote address whose last path segment names a file
 * in the public Downloads directory. processDownload queues that file with DownloadManager, and
 * updateButtons switches between a download button and show/send buttons depending on whether the
 * file exists. A broadcast receiver, registered only while the fragment is resumed, reruns
 * updateButtons when a download completes. Show and send hand the file to other apps through a
 * FileProvider content URI.
 */
package de.pridevo.ir;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import de.pridevo.cloudcontract.CloudContract;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class ReportFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AdapterView.OnItemClickListener {

	// breadcrumb trail to help track problems.
	private static final String TAG = ReportFragment.class.getName();

	public static final String EXTRA_URI = "uri";

	/**
	 * Request code for the storage permission that onClick asks for through the activity.
	 */
	private static final int REQUEST_WRITE_STORAGE = 1;

	/**
	 * Set from the resource column on each load that finds the row. It is null until then, which
	 * makes updateButtons hide all three buttons.
	 */
	private String reportUri;
	private Button buttonDownload;
	private Button buttonShow;
	private Button buttonSend;
	private TextView  textViewField;
	private LinearLayout linearLayoutFields;
	private ReportFieldShowAdapter adapter;
	private MenuItem menuItemResultFields;
	/**
	 * Starts true, so the menu entry shows until a load decides from the resultfield column.
	 */
	private boolean isResultFields = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	// Neue View Hierarchie aufbauen
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_report, container, false);
		// Loader 0 queries the URI from the arguments; its results arrive in onLoadFinished.
		getLoaderManager().initLoader(0, null, this);
		buttonDownload = (Button) view.findViewById(R.id.buttonDownload);
		buttonShow     = (Button) view.findViewById(R.id.buttonShow);
		buttonSend     = (Button) view.findViewById(R.id.buttonSend);
		buttonDownload.setOnClickListener(this);
		buttonShow.setOnClickListener(this);
		buttonSend.setOnClickListener(this);
		textViewField       = (TextView) view.findViewById(R.id.textViewField);
		linearLayoutFields  = (LinearLayout) view.findViewById(R.id.linearLayoutFields);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Paired with unregisterReceiver in onPause. Unregistering a receiver that was never
		// registered throws, so the two calls must stay in these matching lifecycle methods.
		getActivity().registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	@Override
	public void onPause()
	{
		getActivity().unregisterReceiver(receiver);

		super.onPause();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The clicked id is taken as a row id under CloudContract.Report.URI, and
		// ReportFieldActivity receives the resulting URI under EXTRA_URI.
		Uri uri = ContentUris.withAppendedId(CloudContract.Report.URI, id);
		Intent intent = new Intent();
		intent.setClass(getActivity(), ReportFieldActivity.class);
		intent.putExtra(EXTRA_URI, uri);
		startActivity(intent);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.buttonDownload:
			// Without the permission, only the request is made and the download does not start, so
			// the button must be tapped again once the permission is granted. The same holds for
			// show and send below.
			if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(getActivity(),
						new String [] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						REQUEST_WRITE_STORAGE);
			} else {
				processDownload();
			}
			break;
		case R.id.buttonShow:
			if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(getActivity(),
						new String [] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						REQUEST_WRITE_STORAGE);
			} else {
				processShow();
			}
			break;
		case R.id.buttonSend:
			if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(getActivity(),
						new String [] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						REQUEST_WRITE_STORAGE);
			} else {
				processSend();
			}
			break;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);
		menuInflater.inflate(R.menu.option_menu_report, menu);
		menuItemResultFields = menu.findItem(R.id.menu_resultfields);
		// Applies the current flag because the menu may be created after onLoadFinished has
		// already run.
		menuItemResultFields.setVisible(isResultFields);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId())
		{
		case R.id.menu_resultfields:
			// The dialog gets the same report URI that this fragment loaded.
			ResultFieldFragmentDialog.showDialog(getActivity(), "resulfields", getShownUri());
			return true;
		}
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_WRITE_STORAGE:
			if (grantResults.length > 0) {
				@SuppressWarnings("unused")
				boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
			}
		}
	}

	private void processDownload() {
		// Example: a reportUri ending in "/files/report.pdf" gives "report.pdf", while one ending
		// in "/" gives an empty name and nothing is queued.
		String filename = getReportFilename(reportUri);
		if (filename == null || filename.isEmpty())
			return;
		
		// Create request for android download manager
		DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = new DownloadManager.Request( Uri.parse( reportUri ) );
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
		// Stores the file under the same Downloads directory and name that getReportPathname
		// builds, which is how updateButtons later finds it.
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename );
		downloadManager.enqueue(request);
		// The button is hidden but still takes space, so it cannot be tapped twice; the completion
		// broadcast restores the buttons.
		buttonDownload.setVisibility(View.INVISIBLE);
	}

	// Broadcast receiver, welcher die Fertigstellung eines Downloads entgegennimmt
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every download completion arrives here, not only this report's. updateButtons checks
			// the file itself, so the outcome depends only on whether the report file exists.
			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
				updateButtons();
			}
		}
	};

	private void updateButtons() {
		String filename = getReportFilename(reportUri);
		// No resource address, or one ending in a separator, leaves nothing to download, show or
		// send.
		if (filename == null || filename.isEmpty()) {
			buttonDownload.setVisibility(View.INVISIBLE);
			buttonSend.setVisibility(View.GONE);
			buttonShow.setVisibility(View.GONE);
			return;
		}
		// The file's presence on disk alone decides the state, so a file deleted outside the app
		// brings the download button back on the next refresh.
		boolean fileExists = new File( getReportPathname(reportUri)).exists();

		if ( fileExists ) {
			buttonDownload.setVisibility(View.GONE);
			buttonSend.setVisibility(View.VISIBLE);
			buttonShow.setVisibility(View.VISIBLE);
		} else {
			buttonDownload.setVisibility(View.VISIBLE);
			buttonSend.setVisibility(View.GONE);
			buttonShow.setVisibility(View.GONE);
		}
	}

	// Intent fuer ACTION VIEW anlegen.
	private void processShow() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String pathname = getReportPathname(reportUri);
		// The plain file path is wrapped as a content URI under the app's provider authority, and
		// FLAG_GRANT_READ_URI_PERMISSION below lets the receiving app read it.
		Uri uri = FileProvider.getUriForFile(this.getContext(), "de.pridevo.ir.file.provider", new File(pathname) );
		String extension = MimeTypeMap.getFileExtensionFromUrl(pathname).toString();
		// The type follows the extension: for example "report.pdf" gives "pdf" and then
		// "application/pdf". An unknown extension leaves the type null.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		intent.setDataAndType(uri, mimeType);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			// When no app can handle the intent, startActivity throws and a toast is shown
			// instead.
			startActivity(intent);
		} catch (Exception exception) {
			Log.e(TAG, "processShow", exception);
			Toast.makeText(getActivity(), R.string.report_show_error, Toast.LENGTH_LONG).show();
		}
	}

	// Intent fuer ACTION Send anlegen.
	private void processSend() {
		// A one-element list is sent with ACTION_SEND_MULTIPLE and a generic binary type. setFlags
		// replaces any existing flags with the read grant alone.
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		String pathname = getReportPathname(reportUri);
		Uri uri = FileProvider.getUriForFile(this.getContext(), "de.pridevo.ir.file.provider", new File(pathname) );
		ArrayList<Uri> uris = new ArrayList<Uri>();
		uris.add(uri);
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		intent.setType("application/octet-stream");
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			startActivity(intent);
		} catch (Exception exception) {
			Log.e(TAG, "processSend", exception);
			Toast.makeText(getActivity(), R.string.report_send_error, Toast.LENGTH_LONG).show();
		}
	}

	private Uri getShownUri() {
		// Arguments must carry the report Uri under EXTRA_URI.
		return (Uri) getArguments().getParcelable(EXTRA_URI);
	}

	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(getActivity(), getShownUri(), null, null, null, null);
	}

	// Wird vom Loader Framework aufgerufen		
	public void onLoadFinished(Loader<Cursor> loader, Cursor object) {
		String deviceExtra1;
		String deviceExtra2;
		if (object.moveToFirst()) {
			String name                 = object.getString(object.getColumnIndex("bezeichnung"));
			String serialnumber         = object.getString(object.getColumnIndex("seriennummer"));
			String dateStartString      = object.getString(object.getColumnIndex("dateStart"));
			String dateStopString       = object.getString(object.getColumnIndex("dateStop"));
			String extra                = object.getString(object.getColumnIndex("extra"));
			// Unlike getColumnIndex above, getColumnIndexOrThrow throws IllegalArgumentException
			// when the column is absent, so these two columns must be present in the cursor.
			deviceExtra1                = object.getString(object.getColumnIndexOrThrow("deviceExtra1"));
			deviceExtra2                = object.getString(object.getColumnIndexOrThrow("deviceExtra2"));
			TextView textViewDateStart = (TextView) getView().findViewById(R.id.textViewDateStart);
			TextView textViewDateStop  = (TextView) getView().findViewById(R.id.textViewDateStop);
			String formatDateString     = getActivity().getString(R.string.report_date_string);
			SimpleDateFormat format = (SimpleDateFormat) DateFormat.getMediumDateFormat(getActivity());
			// Stored dates are parsed with this fixed pattern, including a numeric zone offset
			// such as +0100. The same formatter is switched to the localized display pattern only
			// after both parses, so the order of steps inside the try matters.
			format.applyPattern("yyyy-MM-dd'T'HH:mm:ssZ");
			String resultfieldString = object.getString(object.getColumnIndex("resultfield"));
			reportUri = object.getString(object.getColumnIndex("resource"));
			try {
				Date dateStart = format.parse(dateStartString);
				Date dateStop  = format.parse(dateStopString);
				format.applyPattern(formatDateString);
				textViewDateStart.setText(format.format(dateStart));
				textViewDateStop.setText(format.format(dateStop));
			} catch (ParseException parseException) {
				// If either date fails to parse, both views are cleared rather than one being
				// shown alone.
				textViewDateStart.setText("");
				textViewDateStop.setText("");
			}
			((TextView) getView().findViewById(R.id.textViewName)).setText(name);
			((TextView) getView().findViewById(R.id.textViewSerialnumber)).setText(serialnumber);
			((TextView) getView().findViewById(R.id.textViewExtra)).setText(extra);

			// Each device extra row is shown only when its value is non-empty, so an empty or null
			// value hides the whole table row.
			if (!TextUtils.isEmpty(deviceExtra1)) {
				((TextView) getView().findViewById(R.id.textViewDeviceExtra1)).setText(deviceExtra1);
				getView().findViewById(R.id.tableRowDeviceExtra1).setVisibility(View.VISIBLE);
			} else {
				getView().findViewById(R.id.tableRowDeviceExtra1).setVisibility(View.GONE);
			}

			if (!TextUtils.isEmpty(deviceExtra2)) {
				((TextView) getView().findViewById(R.id.textViewDeviceExtra2)).setText(deviceExtra2);
				getView().findViewById(R.id.tableRowDeviceExtra2).setVisibility(View.VISIBLE);
			} else {
				getView().findViewById(R.id.tableRowDeviceExtra2).setVisibility(View.GONE);
			}
			
			if (menuItemResultFields != null) {
				try {
					// Result fields count as present only for a parsable, non-empty JSON array;
					// "[]" or invalid text hides the menu entry.
					isResultFields = new JSONArray(resultfieldString).length() > 0;
				} catch (JSONException jsonExcetpion) {
					isResultFields = false;
				}
				menuItemResultFields.setVisible(isResultFields);
			}

			String fieldString = object.getString(object.getColumnIndex("field"));
			JSONArray field;
			try {
				field = new JSONArray(fieldString);
			} catch (JSONException jsonException)  {
				field = new JSONArray();
			}
			// The adapter is not attached to a list; its rows are built once here and added to the
			// LinearLayout.
			adapter = new ReportFieldShowAdapter(getActivity(), field);
			if (!adapter.isEmpty()) {
				textViewField.setVisibility(View.VISIBLE);
				linearLayoutFields.setVisibility(View.VISIBLE);
				// Clearing first keeps a reload from appending a second copy of the rows.
				linearLayoutFields.removeAllViews();

				for (int i=0; i<adapter.getCount(); i++) {
					// A null convertView makes the adapter inflate a fresh row for each position.
					linearLayoutFields.addView(adapter.getView(i, null, null));
				}
			} else {
				textViewField.setVisibility(View.GONE);
				linearLayoutFields.setVisibility(View.GONE);
			}
		}
		// Runs even when the cursor is empty, so the buttons then reflect the reportUri kept from
		// an earlier load, or null.
		updateButtons();
	}

	public void onLoaderReset(Loader<Cursor> loader) {}

	public static String getReportFilename( String uri ) {
		if (uri == null || uri.isEmpty())
			return null;
		// Takes everything after the last File.separator. With no separator, lastIndexOf gives -1
		// and the whole string is returned.
		return uri.substring(uri.lastIndexOf(File.separator) + 1);
	}

	/**
	 * Returns null when getReportFilename does; otherwise it returns the Downloads path, even for
	 * an empty name.
	 */
	public static String getReportPathname( String uri ) {
		String filename = getReportFilename(uri);
		if (filename == null)
			return null;
		else 
			return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + filename;
	}

}
