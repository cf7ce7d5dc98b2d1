/*
 * Shows a ReportFragment and passes the intent extras on as its arguments. When the intent carries
 * a URI, its second path segment is looked up in the uri column of MeasurementArchiv. A match is
 * turned into an _id-based URI and passed as the "uri" argument. No match shows a toast and closes
 * the activity.
 */
package de.pridevo.ir;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import de.pridevo.cloudcontract.CloudContract;

public class ReportActivity extends AppCompatActivity
		implements MeasurementFragment.MeasurementCallback {

	private final static String TAG = ReportActivity.class.getName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// After recreation the fragment manager restores the fragment itself, so adding another
		// one would create a duplicate.
		if (savedInstanceState != null) {
			return;
		}
		Bundle b = getIntent().getExtras();
		if (b == null) {
			b = new Bundle();
		}
		Uri uri = getIntent().getData();
		if (uri != null) {
			long id = 0;
			// The URI needs at least two path segments, and segment 1 is the value matched against
			// the uri column.
			String uuid = uri.getPathSegments().get(1);
			String selection = "uri = ?";
			String[] selectionArgs = { uuid };
			String[] projection = { "_id" };
			ContentResolver cr = getContentResolver();
			Cursor cursor = cr.query(CloudContract.MeasurementArchiv.URI, projection, selection, selectionArgs, null);
			if (cursor.moveToFirst()) {
				id = cursor.getLong(0);
				uri = Uri.withAppendedPath(
						CloudContract.MeasurementArchiv.URI,
						Long.toString(id));
				b.putParcelable("uri", uri);
				cursor.close();
			} else {
				cursor.close();
				Toast toast = Toast.makeText(this, R.string.report_invalid, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				// Returning right after finish keeps any fragment from being created.
				finish();
				return;
			}
		}
		ReportFragment fragment = new ReportFragment();
		fragment.setArguments(b);
		getSupportFragmentManager().beginTransaction()
				.replace(android.R.id.content, fragment).commit();
	}

	@Override
	public void onMeasurementClose() {
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up behaves like Back and returns to whatever is underneath.
				onBackPressed();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

}
