/*
 * Builds the navigation drawer: four entries report a selection constant to the hosting activity,
 * and a status row shows cloud sync state or acts on it. updateView recomputes the whole drawer
 * from the account manager, stored preferences and ContentResolver sync flags. It runs when the
 * view is created, when accounts change (listener added in onCreate and removed in onDestroy) and
 * when sync status changes (observer added in onResume and removed in onPause). Sync callbacks may
 * arrive on another thread and are posted to the UI thread before they touch any view.
 */
package de.pridevo.ir;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncStatusObserver;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import de.pridevo.cloud.sync.SyncHelper;
import de.pridevo.ir.pref.Preferences;

import java.io.File;

public class DrawerFragment extends Fragment implements View.OnClickListener, OnAccountsUpdateListener, SyncStatusObserver {

	/**
	 * These values are what onDrawerSelection receives, one for each drawer entry.
	 */
	public static final int SELECTION_READOUT = 1;
	public static final int SELECTION_DEVICEMEMORY = 2;
	public static final int SELECTION_MEASUREMENTS = 3;
	public static final int SELECTION_REPORTS = 4;

	public interface DrawerCallback {
		void onDrawerSelection(int selection);
	}

	// View
	private RelativeLayout relativeLayoutUser;
	private LinearLayout linearLayoutReadout;
	private LinearLayout linearLayoutDevicememory;
	private LinearLayout linearLayoutMeasurements;
	private LinearLayout linearLayoutReports;
	private LinearLayout linearLayoutStatus;

	private ImageView imageViewLogo;
	private TextView textViewMandatorFirma;
	private TextView textViewEmployeeName;
	private TextView textViewStatus;
	/**
	 * Handle returned by addStatusChangeListener; onPause needs it to remove exactly that
	 * observer.
	 */
	private Object syncStatusHandle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A null handler delivers account updates on the main thread. False skips an immediate
		// call, since onCreateView runs updateView anyway.
		AccountManager.get(getActivity()).addOnAccountsUpdatedListener(this, null, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_drawer, container, false);
		// Benutzer
		relativeLayoutUser = view.findViewById(R.id.relativeLayoutUser);
		// Auslesen
		linearLayoutReadout = view.findViewById(R.id.linearLayoutReadout);
		// Geräte
		linearLayoutDevicememory = view.findViewById(R.id.linearLayoutDevicememory);
		// Messwerte
		linearLayoutMeasurements = view.findViewById(R.id.linearLayoutMeasurements);
		// Berichte
		linearLayoutReports = view.findViewById(R.id.linearLayoutReports);
		// Syncstatus
		linearLayoutStatus = view.findViewById(R.id.linearLayoutStatus);

		// Listener
		linearLayoutReadout.setOnClickListener(this);
		linearLayoutDevicememory.setOnClickListener(this);
		linearLayoutMeasurements.setOnClickListener(this);
		linearLayoutReports.setOnClickListener(this);
		linearLayoutStatus.setOnClickListener(this);

		// Syncstatus
		textViewStatus = linearLayoutStatus.findViewById(R.id.textViewStatus);

		// Benutzer
		imageViewLogo = relativeLayoutUser.findViewById(R.id.imageViewLogo);
		textViewMandatorFirma = relativeLayoutUser.findViewById(R.id.textViewMandatorFirma);
		textViewEmployeeName = relativeLayoutUser.findViewById(R.id.textViewEmployeeName);

		updateView();

		return view;
	}

	@Override
	public void onResume() {
		// Watches both pending and active sync changes, matching the two states shown in the
		// status row, while the fragment is shown.
		syncStatusHandle = ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_PENDING
				| ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, this);
		super.onResume();
	}

	@Override
	public void onPause() {
		// Removing the observer here, paired with onResume, means no sync observer outlives the
		// visible fragment.
		ContentResolver.removeStatusChangeListener(syncStatusHandle);
		super.onPause();
	}

	/**
	 * Anpassen der Views
	 */
	private void updateView() {
		// Fragment ist evtl. nicht mehr an eine Activity gebunden
		FragmentActivity activity = getActivity();
		// Account and sync callbacks can arrive after the fragment has left its activity, so the
		// update is skipped then.
		if(activity == null) {
			return;
		}

		// Accounts auslesen und aktivieren/deaktivieren
		boolean isLogin = false;
		AccountManager accountManager = AccountManager.get(activity);

		// Logged in means at least one account of the app's account type exists.
		Account[] accounts = accountManager.getAccountsByType("cloud.pridevo.de");
		if(accounts != null && accounts.length > 0) {
			isLogin = true;
		}

		// Menuelemente anpassen
		setEnable(linearLayoutMeasurements, isLogin);
		setEnable(linearLayoutReports, isLogin);

		if(!isLogin) {
			// Ausgeloggt
			relativeLayoutUser.setVisibility(View.GONE);
			linearLayoutStatus.setVisibility(View.GONE);
		} else {
			if(Preferences.getEmployeeName() != null) {
				// Eingeloggt, Benutzer bekannt
				relativeLayoutUser.setVisibility(View.VISIBLE);

				// Mandantenlogo anzeigen, wenn vorhanden. Sonst Firmenbezeichnung
				File file = Preferences.getMandatorLogo();
				if(file != null && file.exists()) {
					// Logo anzeigen
					imageViewLogo.setVisibility(View.VISIBLE);
					textViewMandatorFirma.setVisibility(View.GONE);
					imageViewLogo.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
				} else {
					// Firmenbezeichnung anzeigen
					imageViewLogo.setVisibility(View.GONE);
					textViewMandatorFirma.setVisibility(View.VISIBLE);
				}

				// The company name is set even when the logo is shown, so it is ready if the logo
				// file later disappears.
				textViewMandatorFirma.setText(Preferences.getMandatorFirma());
				textViewEmployeeName.setText(Preferences.getEmployeeName());
			} else {
				// eingeloggt, kein Benutzer
				relativeLayoutUser.setVisibility(View.GONE);
			}

			// Status wechseln
			boolean isSyncActive = ContentResolver.isSyncActive(accounts[0], "de.pridevo.cloud.provider");
			boolean isSyncPending = ContentResolver.isSyncPending(accounts[0], "de.pridevo.cloud.provider");
			boolean autosyncOn = ContentResolver.getMasterSyncAutomatically()
					&& ContentResolver.getSyncAutomatically(accounts[0], "de.pridevo.cloud.provider");
			// Syncstatus
			if(!autosyncOn) {
				linearLayoutStatus.setVisibility(View.VISIBLE);
				textViewStatus.setText(R.string.drawer_item_status_deactivated);
			} else if(isSyncActive || isSyncPending) {
				linearLayoutStatus.setVisibility(View.VISIBLE);
				if(isSyncPending) {
					textViewStatus.setText(R.string.drawer_item_status_pending);
				} else if(isSyncActive) {
					textViewStatus.setText(R.string.drawer_item_status_syncing);
				}
			} else {
				// With no sync running the row is hidden, except in development mode, where it
				// offers a manual sync request.
				if(!Preferences.isDevelopment()) {
					linearLayoutStatus.setVisibility(View.GONE);
				} else {
					linearLayoutStatus.setVisibility(View.VISIBLE);
					textViewStatus.setText(R.string.drawer_item_status_request);
				}
			}
		}
	}


	/**
	 * (De)aktiviert die ViewGroup
	 *
	 * @param viewGroup ViewGroup
	 * @param enabled   Aktiv/Inaktiv
	 */
	private void setEnable(ViewGroup viewGroup, boolean enabled) {
		// Disabling a ViewGroup does not disable its children, so each child is disabled too to
		// grey out its icon and text.
		for(int i = 0; i < viewGroup.getChildCount(); i++) {
			viewGroup.getChildAt(i).setEnabled(enabled);
		}
		viewGroup.setEnabled(enabled);
	}

	@Override
	public void onClick(View v) {
		// The hosting activity must implement DrawerCallback, or this cast throws
		// ClassCastException.
		DrawerCallback drawerCallback = (DrawerCallback) getActivity();
		switch(v.getId()) {
			case R.id.linearLayoutReadout:
				drawerCallback.onDrawerSelection(SELECTION_READOUT);
				break;
			case R.id.linearLayoutDevicememory:
				drawerCallback.onDrawerSelection(SELECTION_DEVICEMEMORY);
				break;
			case R.id.linearLayoutMeasurements:
				drawerCallback.onDrawerSelection(SELECTION_MEASUREMENTS);
				break;
			case R.id.linearLayoutReports:
				drawerCallback.onDrawerSelection(SELECTION_REPORTS);
				break;
			case R.id.linearLayoutStatus: {
				Account[] accounts = AccountManager.get(getActivity()).getAccountsByType("cloud.pridevo.de");
				boolean autoSyncOn = ContentResolver.getMasterSyncAutomatically()
						&& ContentResolver.getSyncAutomatically(accounts[0], "de.pridevo.cloud.provider");
				// Synchronisierung war deaktiviert
				if(!autoSyncOn) {
					// Automatic sync is off either globally or for this account, so the system
					// sync settings are opened for the user to turn it on.
					startActivity(new Intent(Settings.ACTION_SYNC_SETTINGS));
				} else if(Preferences.isDevelopment()) {
					// Outside development mode, tapping the row while auto-sync is on does
					// nothing.
					SyncHelper.requestSync(getActivity());
				}
				break;
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate, so the account manager stops calling this
		// fragment.
		AccountManager.get(getActivity()).removeOnAccountsUpdatedListener(this);
	}

	/**
	 * Benachrichtigung, die Accounts haben sich geändert
	 *
	 * @param accounts Aktuelle Konten
	 */
	@Override
	public void onAccountsUpdated(Account[] accounts) {
		updateView();
	}

	/**
	 * Synchronisation hat sich geändert
	 *
	 * @param which Welche Aktivität ändert sich
	 */
	@Override
	public void onStatusChanged(final int which) {
		Activity activity = getActivity();
		if(activity != null) {
			// The sync observer may run off the main thread, and views may only be changed on the
			// UI thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateView();
				}
			});
		}
	}
}
