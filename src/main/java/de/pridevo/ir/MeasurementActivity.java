package de.pridevo.ir;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Zeigt die Messung, deren URI im Extra "uri" steht.
 */
public class MeasurementActivity extends AppCompatActivity
		implements MeasurementFragment.MeasurementCallback {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (savedInstanceState != null) {
			return;
		}
		Bundle b = getIntent().getExtras();
		if (b == null) {
			b = new Bundle();
		}
		MeasurementFragment fragment = new MeasurementFragment();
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
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
