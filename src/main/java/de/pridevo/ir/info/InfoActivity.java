/*
 * Shows the app's version and info screen, including the development-mode marker read from
 * Preferences. Tapping the address opens a map search through a geo intent, and tapping the
 * license text opens LicenseActivity. Quick taps on the logo are counted in clicks, which the
 * ClickCounterReset timer sets back to 0 after a pause. The twentieth tap flips the development
 * flag and refreshes the version text through updateView.
 */
package de.pridevo.ir.info;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import de.pridevo.ir.R;
import de.pridevo.ir.pref.Preferences;

/**
 * Diese Activity zeigt Info-Informationen an und enthält den Intent-Handler
 * für die Karte sowie einen Textlink zur Open-Source-Lizenz.
 */
public class InfoActivity extends AppCompatActivity {

	private static final String TAG = InfoActivity.class.getName(); //$NON-NLS-1$

	private TextView textViewVersion;

	/**
	 * Counts logo taps and is shared between the logo listener and the timer's onFinish, both on
	 * the main thread.
	 */
	private int clicks = 0;
	private ClickCounterReset clickCounterReset = new ClickCounterReset();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		textViewVersion = (TextView) findViewById(R.id.textViewVersion);

		TextView textViewAddress = (TextView) findViewById(R.id.textViewAddress);
		textViewAddress.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				try {
					// Throws if no installed app handles geo URIs, so the exception is caught and
					// only logged.
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + getString(R.string.company_address))); //$NON-NLS-1$
					startActivity(intent);
				}
				catch (Exception e) {
					Log.i(TAG, "No Activity found to handle Intent"); //$NON-NLS-1$
				}
			}
		});

		TextView textViewOpenSource = (TextView) findViewById(R.id.textViewOpensourceLicense);
		textViewOpenSource.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(InfoActivity.this, LicenseActivity.class);
				startActivity(intent);
			}
		});

		// 20 schnelle Klicks auf das Logo schalten den Entwicklungsmodus um
		ImageView imageView = (ImageView) findViewById(R.id.imageViewLogo);
		imageView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				clicks++;

				// Only exactly 20 toggles the mode. Afterwards clicks stays at 20; the next tap
				// restarts the timer, and its finish resets the count to 0.
				if (clicks == 20) {
					if (Preferences.isDevelopment()) {
						Toast.makeText(InfoActivity.this, "Entwicklungsmodus wurde deaktiviert", Toast.LENGTH_SHORT).show(); //$NON-NLS-1$
						Preferences.setDevelopment(InfoActivity.this, false);
					}
					else {
						Toast.makeText(InfoActivity.this, "Entwicklungsmodus wurde aktiviert", Toast.LENGTH_SHORT).show(); //$NON-NLS-1$
						Preferences.setDevelopment(InfoActivity.this, true);
					}

					updateView();
					clickCounterReset.cancel();
				}
				else {
					// Restarts the 500 ms window on each tap, so taps must follow each other
					// within it or the count drops back to 0.
					clickCounterReset.start();
				}
			};
		});

		// Versionsanzeige befuellen
		updateView();
	}

	private void updateView() {
		try {
			// If the package lookup fails, the previous version text stays unchanged.
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

			if (Preferences.isDevelopment()) {
				version += " (DEVELOPMENT)"; //$NON-NLS-1$
			}

			textViewVersion.setText(getString(R.string.version) + " " + version); //$NON-NLS-1$
		}
		catch (PackageManager.NameNotFoundException e) {
			/* do nothing */
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's Up arrow, enabled in onCreate, acts like the back key.
		case android.R.id.home:
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private class ClickCounterReset extends CountDownTimer {

		public ClickCounterReset() {
			// Both the total time and the tick interval are 500 ms, so only onFinish matters.
			super(500, 500);
		}

		@Override
		public void onFinish() {
			clicks = 0;
		}

		@Override
		public void onTick(long millisUntilFinished) {
			/* ignore */
		}
	}
}
