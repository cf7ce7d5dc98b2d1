package de.pridevo.ir;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Bearbeitet die Felder des Berichts, dessen URI im Extra "uri" steht. Das Ergebnis meldet unter
 * RESULT_BOOLEAN_EDIT, ob etwas geändert wurde.
 */
public class ReportFieldActivity extends AppCompatActivity
		implements ReportFieldEditFragment.ReportFieldEditCallback {

	private static final String TAG_FRAGMENT = "reportfieldedit";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (savedInstanceState == null) {
			ReportFieldEditFragment fragment = new ReportFieldEditFragment();
			Bundle args = new Bundle();
			args.putParcelable(ReportFieldEditFragment.EXTRA_URI,
					getIntent().getParcelableExtra(ReportFieldEditFragment.EXTRA_URI));
			fragment.setArguments(args);
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, fragment, TAG_FRAGMENT).commit();
		}
	}

	@Override
	public void onBackPressed() {
		ReportFieldEditFragment fragment =
				(ReportFieldEditFragment) getFragmentManager().findFragmentByTag(TAG_FRAGMENT);
		Intent result = new Intent();
		result.putExtra(ReportFieldEditFragment.RESULT_BOOLEAN_EDIT, fragment.isEdited());
		setResult(RESULT_OK, result);
		super.onBackPressed();
	}

	@Override
	public void onReportFieldEditClose() {
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
