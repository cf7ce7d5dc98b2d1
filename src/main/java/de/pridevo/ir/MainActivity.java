package de.pridevo.ir;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import de.pridevo.cloud.gcm.GCMNotification;
import de.pridevo.ir.info.EulaDialog;
import de.pridevo.ir.info.InfoActivity;
import de.pridevo.ir.pref.IRPreferenceActivity;
import de.pridevo.ir.pref.Preferences;

import org.json.JSONObject;

/**
 * Startbildschirm mit Navigation: Auslesen, Gerätespeicher, Messungen und Berichte. Das Extra
 * "open" (DrawerFragment.SELECTION_*) wählt den Bereich beim Start und bei einem neuen Intent.
 */
public class MainActivity extends AppCompatActivity implements DrawerFragment.DrawerCallback,
		MeasurementListFragment.MeasurementListCallback, ReportListFragment.ReportListCallback,
		IRAdapterFragment.ReadoutCallback {

	public static final String EXTRA_OPEN = "open";

	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		Preferences.read(this);
		EulaDialog.show(this);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.app_name, R.string.app_name);
		drawerLayout.addDrawerListener(drawerToggle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		drawerToggle.syncState();

		GCMNotification gcmNotification = new GCMNotification(this);
		if (!gcmNotification.enable()) {
			gcmNotification.playServicesError(this);
		}

		if (savedInstanceState == null) {
			onDrawerSelection(getIntent().getIntExtra(EXTRA_OPEN, DrawerFragment.SELECTION_READOUT));
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (intent.hasExtra(EXTRA_OPEN)) {
			onDrawerSelection(intent.getIntExtra(EXTRA_OPEN, DrawerFragment.SELECTION_READOUT));
		}
	}

	@Override
	public void onDrawerSelection(int selection) {
		Fragment fragment;
		switch (selection) {
			case DrawerFragment.SELECTION_DEVICEMEMORY:
				fragment = new DeviceMemoryListFragment();
				break;
			case DrawerFragment.SELECTION_MEASUREMENTS:
				SyncReceiver.removeMeasurementNotification(this);
				fragment = new MeasurementListFragment();
				break;
			case DrawerFragment.SELECTION_REPORTS:
				SyncReceiver.removeMeasurementArchivNotification(this);
				fragment = new ReportListFragment();
				break;
			default:
				fragment = new IRAdapterFragment();
				break;
		}
		getSupportFragmentManager().beginTransaction().replace(R.id.frameContent, fragment).commit();
		drawerLayout.closeDrawer(GravityCompat.START);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.option_menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		switch (item.getItemId()) {
			case R.id.menu_settings:
				startActivity(new Intent(this, IRPreferenceActivity.class));
				return true;
			case R.id.menu_info:
				startActivity(new Intent(this, InfoActivity.class));
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onMeasurementListItemClick(Uri uri) {
		Intent intent = new Intent(this, MeasurementActivity.class);
		intent.putExtra("uri", uri);
		startActivity(intent);
	}

	@Override
	public void onReportListItemClick(Uri reportUri) {
		Intent intent = new Intent(this, ReportActivity.class);
		intent.putExtra("uri", reportUri);
		startActivity(intent);
	}

	@Override
	public void onReadoutFinished(long id) {
		onDrawerSelection(DrawerFragment.SELECTION_DEVICEMEMORY);
	}

	@Override
	public void onReadoutFinished(JSONObject message) {
	}
}
