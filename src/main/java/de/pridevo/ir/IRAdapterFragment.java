/*
 * Drives a Bluetooth readout of an IR device. onResume binds a BluetoothConnection and an
 * IRProtocolConnection, onPause unbinds them, and both report back through the callback methods
 * this fragment implements. Those callbacks mostly write into one shared ViewState. The fragment
 * listens to that ViewState, and each change redraws the whole screen through updateView on the UI
 * thread. The start button connects, opens device discovery or starts a readout, depending on the
 * state and the fragment arguments; a timer polls the battery while connected and idle, and
 * finished readouts go to the hosting Activity through ReadoutCallback.
 */
package de.pridevo.ir;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import de.pridevo.bluetooth.BluetoothCallback;
import de.pridevo.bluetooth.BluetoothConnection;
import de.pridevo.ir.bluetooth.DiscoverActivity;
import de.pridevo.ir.device.DeviceState;
import de.pridevo.ir.device.IRDevice;
import de.pridevo.ir.model.ViewState;
import de.pridevo.ir.pref.Preferences;
import de.pridevo.ir.protocol.IRCallback;
import de.pridevo.ir.protocol.IRProtocolConnection;
import de.pridevo.model.OnChangeListener;
import de.pridevo.streamreader.ReaderThread;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Menu-Optionen
 * - Verbindung herstellen
 * - Verbindung schliessen
 */
public class IRAdapterFragment extends Fragment implements OnChangeListener<ViewState>, IRCallback, BluetoothCallback, IRDevice.DeviceConnectionListener {
	/**
	 * The EXTRA_* keys are read from the fragment arguments (getArguments), not from an Intent.
	 * When a MAC is given, the start button connects to that address and never opens the device
	 * picker.
	 */
	public static final String EXTRA_READ_MAC = "read_mac";						// MAC-Adresse des einzulesenden Geräts
	/**
	 * EXTRA_READ_JSON and EXTRA_READ_NGP_JSON are booleans; if both are true, ButtonClickListener
	 * takes the JSON readout because it tests isReadInJSON first.
	 */
	public static final String EXTRA_READ_JSON = "read_json";					// braucht über EXTRA_READ_JSON_NUMBER die Nummer
	public static final String EXTRA_READ_NGP_JSON = "read_ngp_json";
	public static final String EXTRA_READ_JSON_NUMBER = "read_json_number";
	/**
	 * EXTRA_GET_NGP_MEAS_LIST is a boolean; EXTRA_READ_NGP_MEAS is a string that selects the
	 * single-measurement message when it is non-empty and is also passed to readInNewJSON as its
	 * date-time argument.
	 */
	public static final String EXTRA_GET_NGP_MEAS_LIST = "get_ngp_meas_list";
	public static final String EXTRA_READ_NGP_MEAS = "read_ngp_meas";
	/**
	 * Request code for DiscoverActivity, matched again in onActivityResult.
	 */
	private static final int REQUEST_CONNECT_DEVICE = 1;

	/**
	 * Bundle keys for onSaveInstanceState; the device state is stored under its own key and set
	 * back after the view state in onCreateView.
	 */
	private static final String EXTRA_DEVICE_STATE = "deviceState";
	private static final String EXTRA_VIEW_STATE = "viewState";

	private static final String TAG = IRAdapterFragment.class.getName();

	// Programm
	private Context context;

	// Menü
	private MenuItem menuItemScan;
	private MenuItem menuItemDisconnect;

	// Views
	private TextView textViewStatus;
	private Button buttonStart;
	private ProgressBar progressBarProgress;
	private TextView textViewProgress;
	private CardView cardViewAkku;
	private TextView textViewAkku;
	private CardView cardViewError;

	// Services
	private BluetoothConnection bluetooth;
	private IRProtocolConnection irProtocol;

	// State
	private ViewState viewState;
	/**
	 * Streams of the current Bluetooth connection, refreshed in onBluetoothBind and
	 * onBluetoothConnected; each battery poll builds a new IRDevice on them.
	 */
	private InputStream inputStream;
	private OutputStream outputStream;

	// Update Verbindungsstatus
	private Timer deviceStateUpdate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The Activity is kept as the Context for dialogs, toasts, strings and preferences, and
		// both connections get it together with this fragment as their callback.
		this.context = this.getActivity();
		this.irProtocol = new IRProtocolConnection(context, this);
		this.bluetooth = new BluetoothConnection(context, this);
		this.viewState = new ViewState();

		// Enables the option menu callbacks; updateView calls invalidateOptionsMenu so the scan
		// and disconnect items follow the connection state.
		this.setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_readout, container, false);

		buttonStart = (Button) view.findViewById(R.id.buttonStart);
		buttonStart.setOnClickListener(new ButtonClickListener());

		progressBarProgress = (ProgressBar) view.findViewById(R.id.progressBarProgress);
		// The bar counts in tenths of a percent, so 1000 means 100 %; updateView divides by 10 for
		// the label.
		progressBarProgress.setMax(1000);

		textViewProgress = (TextView) view.findViewById(R.id.textViewProgress);
		textViewStatus = (TextView) view.findViewById(R.id.textViewStatus);

		cardViewAkku = (CardView) view.findViewById(R.id.cardViewAkku);
		textViewAkku = (TextView) cardViewAkku.findViewById(R.id.textViewAkku);

		cardViewError = (CardView) view.findViewById(R.id.cardViewError);

		// Toast mit Kapazitätsangabe
		textViewAkku.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DeviceState deviceState = viewState.getDeviceState();
				if (deviceState == null || !deviceState.hasCapacity()) {
					return;
				}
				// The capacity is multiplied by 1000 and truncated toward zero, so 2.6005 becomes
				// "2600mAh"; nothing is shown without a device state or a capacity.
				String toast = IRAdapterFragment.this.getString(R.string.ebtm_capacity) + ": " +
						((int) (deviceState.getCapacity() * 1000.0)) + "mAh";
				Toast.makeText(IRAdapterFragment.this.getActivity(), toast, Toast.LENGTH_SHORT).show();
			}
		});

		// The field keeps the instance created in onCreate and only consumes the saved one;
		// nothing is restored on first creation.
		if(savedInstanceState != null) {
			viewState.consume((ViewState) savedInstanceState.getSerializable(EXTRA_VIEW_STATE));
			viewState.setDeviceState((DeviceState) savedInstanceState.getSerializable(EXTRA_DEVICE_STATE));
		}

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.option_menu_iradapter, menu);
		menuItemScan = menu.findItem(R.id.menu_scan);
		menuItemDisconnect = menu.findItem(R.id.menu_disconnect);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The items are null until onCreateOptionsMenu has run, so there is nothing to toggle yet.
		if(menuItemScan == null || menuItemDisconnect == null) {
			return;
		}

		// Scan is visible only while unconnected; in the connecting and connected states,
		// disconnect is shown instead.
		if(viewState.isStateUnconnected()) {
			menuItemScan.setVisible(true);
			menuItemDisconnect.setVisible(false);
		} else {
			menuItemScan.setVisible(false);
			menuItemDisconnect.setVisible(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.menu_scan:
				selectDevice();
				return true;

			case R.id.menu_disconnect:
				// While a readout runs, disconnecting needs confirmation: "yes" resets the
				// connection and "no" keeps it. When idle, the reset happens at once.
				if(irProtocol.isWorking()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage(R.string.device_communicatin_cancle);
					builder.setCancelable(false);
					builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							bluetooth.reset();
						}
					});
					builder.setNegativeButton(R.string.no, null);
					builder.show();
				} else {
					bluetooth.reset();
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Without Bluetooth support, the hosting Activity is finished.
		if (!BluetoothConnection.isAvailable()) {
			Toast.makeText(context, R.string.bluetooth_no, Toast.LENGTH_LONG).show();
			getActivity().finish();
		}

		// Verbindungsstatus überprüfen
		deviceStateUpdate = new Timer();
		deviceStateUpdate.schedule(new TimerTask() {
			public void run() {
				updateDeviceState();
			}
		}, 0, 10000);

		// The listener is registered before binding, so state written by the bind callbacks
		// reaches updateView; the final updateView draws the current state even if nothing
		// changes.
		viewState.addListener(this);
		bluetooth.bind();
		irProtocol.bind();

		updateView();
	}

	@Override
	public void onPause() {
		// Undoes onResume: the timer stops and the listener and both services are released, in
		// reverse order of binding.
		deviceStateUpdate.cancel();
		deviceStateUpdate = null;

		// CallBack's löschen
		viewState.removeListener(this);
		irProtocol.unbind();
		bluetooth.unbind();
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The device state is saved twice, inside the ViewState and under its own key.
		outState.putSerializable(EXTRA_VIEW_STATE, viewState);
		outState.putSerializable(EXTRA_DEVICE_STATE, viewState.getDeviceState());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CONNECT_DEVICE:
				// Wenn DiscoverActivity mit ERFOLG beendet wird
				if (resultCode == Activity.RESULT_OK) {
					// On RESULT_OK the picked address must be in the extras; a cancelled picker
					// changes nothing.
					String address = data.getExtras().getString(DiscoverActivity.EXTRA_DEVICE_ADDRESS);
					bluetooth.connect(address);
				}
		}
	}

	private boolean isReadInJSON() {
		Bundle extras = getArguments();
		if (extras != null) {
			return extras.getBoolean(EXTRA_READ_JSON, false);
		}
		return false;
	}

	private boolean isReadInNewJSON() {
		Bundle extras = getArguments();
		if (extras != null) {
			return extras.getBoolean(EXTRA_READ_NGP_JSON, false);
		}
		return false;
	}

	// Nachricht an den Protokoll-Service: Messliste oder einzelne Messung
	private int extraToServiceMessage() {
		// The list flag wins over a measurement string when both are set; with no arguments, or
		// neither set, the result is 0.
		Bundle extras = getArguments();
		if (extras != null) {
			if (extras.getBoolean(EXTRA_GET_NGP_MEAS_LIST, false)) {
				return IRProtocolConnection.SERVICE_MESSAGE_READOUT_NGP_JSON_LIST;
			} else if (!"".equals(extras.getString(EXTRA_READ_NGP_MEAS, ""))) {
				return IRProtocolConnection.SERVICE_MESSAGE_READOUT_NGP_JSON_MEAS;
			}
		}
		return 0;
	}

	private String getDateTime() {
		Bundle extras = getArguments();
		if (extras != null) {
			// Empty when unset; the same argument also chooses the message type in
			// extraToServiceMessage.
			return extras.getString(EXTRA_READ_NGP_MEAS, "");
		}
		return "";
	}

	private int getReadInJSONNumber() {
		Bundle extras = getArguments();
		if (extras != null) {
			// 0 when there are no arguments or the key is missing.
			return extras.getInt(EXTRA_READ_JSON_NUMBER, 0);
		}
		return 0;
	}

	private String getReadMac() {
		Bundle extras = getArguments();
		if (extras != null) {
			// Null both without arguments and without the key; null means the button uses the
			// remembered device from Preferences.
			return extras.getString(EXTRA_READ_MAC, null);
		}
		return null;
	}

	public void selectDevice() {
		// The picked address comes back in onActivityResult under REQUEST_CONNECT_DEVICE.
		Intent intent = new Intent(context, DiscoverActivity.class);
		startActivityForResult(intent, REQUEST_CONNECT_DEVICE);
	}

	@Override
	public void onChange(ViewState viewState) {
		// Listener calls may come from callback threads, so the redraw is posted to the UI thread,
		// and it is skipped once the fragment is detached.
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				IRAdapterFragment.this.updateView();
			}
		});
	}

	public void updateView() {
		// The ViewState status message is shown first; each state branch below replaces it with a
		// default text only when that message is null.
		textViewStatus.setText(viewState.getStatusMessage());

		AppCompatActivity activity = (AppCompatActivity) getActivity();
		if (activity == null) {
			return;	// Fragment ist nicht mehr an eine Activity gebunden
		}
		ActionBar actionBar = activity.getSupportActionBar();

		// Zustand hat sich geändert oder Aktualisierung
		if (viewState.isStateUnconnected()) {
			if (actionBar != null) {
				actionBar.setSubtitle(R.string.title_not_connected);
			}
			// When neither a remembered device nor an argument MAC exists, the button offers a
			// search; otherwise it offers a reconnect.
			if ((Preferences.getLastbtdevice() == null) && (getReadMac() == null)) {
				buttonStart.setEnabled(true);
				buttonStart.setText(R.string.start_find);

				if (viewState.getStatusMessage() == null) {
					textViewStatus.setText(R.string.state_find);
				}
			} else {
				buttonStart.setEnabled(true);
				buttonStart.setText(R.string.start_reconnect);

				if (viewState.getStatusMessage() == null) {
					textViewStatus.setText(R.string.state_reconnect);
				}
			}

			progressBarProgress.setEnabled(false);
			progressBarProgress.setIndeterminate(false);
			progressBarProgress.setProgress(0);
			textViewProgress.setText("");
		} else if (viewState.isStateConnecting()) {
			if (actionBar != null) {
				actionBar.setSubtitle(R.string.title_connecting);
			}
			// While connecting, the button is disabled and the bar spins indeterminately.
			buttonStart.setEnabled(false);
			buttonStart.setText(R.string.start_readout);
			if (viewState.getStatusMessage() == null) {
				textViewStatus.setText(R.string.state_connecting);
			}

			progressBarProgress.setEnabled(true);
			progressBarProgress.setIndeterminate(true);
			progressBarProgress.setProgress(0);
			textViewProgress.setText("");
		} else if (viewState.isStateConnected()) {
			if (actionBar != null) {
				actionBar.setSubtitle(getString(R.string.title_connected_to) + " " + viewState.getDeviceName());
			}
			buttonStart.setText(R.string.start_readout);

			// In the connected state, the button is enabled only while no readout is running.
			if (!irProtocol.isWorking()) {
				if (viewState.getStatusMessage() == null) {
					textViewStatus.setText(R.string.state_readout);
				}
				buttonStart.setEnabled(true);
			} else {
				if (viewState.getStatusMessage() == null) {
					textViewStatus.setText(R.string.state_working);
				}
				buttonStart.setEnabled(false);
			}

			if (irProtocol.isWorking()) {
				// Progress is in tenths of a percent. A negative value (the button sets -1 before
				// a start) gives a spinning bar with no label. For example, 457 fills 457 of 1000
				// and is labelled "45.7%", with the decimal separator taken from the default
				// locale.
				int progress = viewState.getProgress();

				progressBarProgress.setEnabled(true);
				if (progress < 0) {
					textViewProgress.setText("");
					progressBarProgress.setIndeterminate(true);
				} else {
					progressBarProgress.setIndeterminate(false);
					progressBarProgress.setProgress(progress);
					DecimalFormat df = new DecimalFormat("0.0");
					textViewProgress.setText(df.format(progress / 10.0d) + "%");
				}
			} else {
				progressBarProgress.setEnabled(false);
				progressBarProgress.setProgress(0);
				progressBarProgress.setIndeterminate(false);
				textViewProgress.setText("");
			}

		} else {
			// Any other state is only logged; the battery and error parts below still run.
			Log.e(TAG, "Falscher Status!!");
		}

		// Akku anzeigen
		if (viewState.isStateConnected() && viewState.getDeviceState() != null) {
			cardViewAkku.setVisibility(View.VISIBLE);
			double soc = viewState.getDeviceState().getSoc();
			if(soc >= 0) {
				int percentage = (int) Math.round(soc * 100);
				textViewAkku.setText(percentage + "%");
				if (soc <= 1.0 / 6.0) {
					textViewAkku.setBackgroundResource(R.drawable.icon_akku0);
				} else if (soc <= 2.0 / 6.0) {
					textViewAkku.setBackgroundResource(R.drawable.icon_akku1);
				} else if (soc <= 3.0 / 6.0) {
					textViewAkku.setBackgroundResource(R.drawable.icon_akku2);
				} else if (soc <= 4.0 / 6.0) {
					textViewAkku.setBackgroundResource(R.drawable.icon_akku3);
				} else if (soc <= 5.0 / 6.0) {
					textViewAkku.setBackgroundResource(R.drawable.icon_akku4);
				} else {
					textViewAkku.setBackgroundResource(R.drawable.icon_akku5);
				}
			}
		} else {
			cardViewAkku.setVisibility(View.GONE);
		}

		// While the ViewState holds an error message, every redraw shows it again as a long toast
		// and in the error card; a null message hides the card.
		String error = viewState.getErrorMessage();
		if (error != null) {
			Toast.makeText(context, error, Toast.LENGTH_LONG).show();
			TextView textViewError = (TextView) cardViewError.findViewById(R.id.textViewError);
			textViewError.setText(error);
			cardViewError.setVisibility(View.VISIBLE);
		} else {
			cardViewError.setVisibility(View.GONE);
		}

		// Makes onPrepareOptionsMenu run again so the menu matches the state just drawn.
		activity.invalidateOptionsMenu();
	}

	// ################### IRDEVICE ###################
	private void updateDeviceState() {
		// Polls only when connected and no readout is using the streams. The result arrives
		// through onDeviceStateReady, onDeviceConnectionLost or onDeviceTimeout.
		if (!irProtocol.isWorking() && viewState.isStateConnected()) {
			IRDevice irDevice = new IRDevice(this, inputStream, outputStream);
			irDevice.readState();
		}
	}

	// ################### IR CALLBACKS ###################
	@Override
	public void onDeviceConnectionLost() {
		// The state and error are written first, and the listener redraws the view. The extra
		// short toast is posted to the UI thread, and the connection is reset last.
		viewState.setStateUnconnected();
		viewState.setErrorMessage(context.getString(R.string.connection_lost));
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (context != null) {
						Toast.makeText(context, R.string.connection_lost, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
		bluetooth.reset();
	}

	@Override
	public void onDeviceStateReady(DeviceState deviceState) {
		// Storing the device state fires the listener, so updateView refreshes the battery card.
		viewState.setDeviceState(deviceState);
	}

	/**
	 * A timeout leaves everything as it is; the next poll runs on the timer's next tick.
	 */
	@Override
	public void onDeviceTimeout() {

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// When auto-disable is set, Bluetooth is switched off and the flag is cleared, so this
		// happens once.
		if (Preferences.isAutodisable()) {
			bluetooth.disable();
			Preferences.setAutodisable(context, false);
		}

		// A connection opened for an argument MAC is always reset on destroy; a remembered-device
		// connection is kept.
		if (getReadMac() != null) {
			bluetooth.reset();
		}

		// The services are stopped only when no connection remains.
		if (bluetooth.isStateUnconnected()) {
			bluetooth.stop();
			irProtocol.stop();
		}
	}

	// ################### IR PROTOKOLL ###################
	@Override
	public void onIRProtocolBind() {
		// Once the protocol service is bound, isWorking can be asked, so the view is redrawn.
		updateView();
	}

	@Override
	public void onIRProtocolProgress(int progress) {
		// The value goes through the ViewState, and the listener redraws the bar and the
		// percentage label.
		viewState.setProgress(progress);
	}

	@Override
	public void onIRProtocolFinishedEBTM(long id) {
		Toast.makeText(context, R.string.ir_successful, Toast.LENGTH_SHORT).show();
		viewState.setStatusMessage(context.getString(R.string.ir_successful));
		playNotificationSound();
		// The hosting Activity must implement ReadoutCallback, or this cast throws; getActivity is
		// null after detach, and then no one is told.
		ReadoutCallback readoutCallback = (ReadoutCallback) getActivity();
		if (readoutCallback != null) {
			readoutCallback.onReadoutFinished(id);
		}
	}

	@Override
	public void onIRProtocolFinishedJSON(JSONObject messwert) {
		Toast.makeText(context, R.string.ir_successful, Toast.LENGTH_SHORT).show();
		viewState.setStatusMessage(context.getString(R.string.ir_successful));
		playNotificationSound();
		// Same flow as the EBTM case, but the result is handed over as JSON instead of a row id.
		ReadoutCallback readoutCallback = (ReadoutCallback) getActivity();
		if (readoutCallback != null) {
			readoutCallback.onReadoutFinished(messwert);
		}
	}

	@Override
	public void onIRProtocolEmpty() {
		Toast.makeText(context, R.string.ir_empty, Toast.LENGTH_SHORT).show();
		// An empty readout only sets the status; no sound is played and nothing is handed to the
		// Activity.
		viewState.setStatusMessage(context.getString(R.string.ir_empty));
	}

	private void playNotificationSound() {
		// The default notification sound plays on the notification stream, with a new MediaPlayer
		// for each call.
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		final MediaPlayer mp = new MediaPlayer();

		try {
			mp.setDataSource(context, notification);
			mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
			mp.prepare();
			// The player releases itself after playing; if preparing fails, it is released at once
			// and no sound plays.
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			mp.start();
		} catch (Exception e) {
			mp.release();
		}
	}

	@Override
	public void onIRProtocolError(int error) {
		// No streams and a lost connection put the view into the unconnected state and reset the
		// connection; device, communication and licence errors keep the connection and only show an
		// error; a file error only shows a toast. Other codes are ignored.
		switch(error) {
			case IRProtocolConnection.ERROR_NO_STREAMS:
				Log.e(TAG, "IRProtocolConnection.ERROR_NO_STREAMS");
				Toast.makeText(context, R.string.unable_to_connect, Toast.LENGTH_SHORT).show();
				viewState.setStateUnconnected();
				// Clearing the status makes updateView show its default unconnected text next to
				// the error card.
				viewState.setStatusMessage(null);
				viewState.setErrorMessage(context.getString(R.string.ir_error));
				// Verbindung für diesen Fall zurücksetzen
				bluetooth.reset();
				break;
			case IRProtocolConnection.ERROR_CONNECTION_LOST:
				Log.e(TAG, "IRProtocolConnection.ERROR_CONNECTION_LOST");
				Toast.makeText(context, R.string.connection_lost, Toast.LENGTH_SHORT).show();
				viewState.setStateUnconnected();
				viewState.setStatusMessage(null);
				viewState.setErrorMessage(context.getString(R.string.connection_lost));
				// Verbindung für diesen Fall zurücksetzen
				bluetooth.reset();
				break;
			case IRProtocolConnection.ERROR_DEVICE_ERROR:
				Toast.makeText(context, R.string.ir_error_communication, Toast.LENGTH_SHORT).show();
				// These errors keep the connected state, so the button is usable again once the
				// protocol is idle.
				viewState.setStatusMessage(null);
				viewState.setErrorMessage(context.getString(R.string.ir_error_communication));
				break;
			case IRProtocolConnection.ERROR_DEVICE_UNKNOWN:
				Toast.makeText(context, R.string.ir_error_device, Toast.LENGTH_SHORT).show();
				viewState.setStatusMessage(null);
				viewState.setErrorMessage(context.getString(R.string.ir_error_device));
				break;
			case IRProtocolConnection.ERROR_FILE_ACCESS:
				Toast.makeText(context, R.string.ir_error_file, Toast.LENGTH_SHORT).show();
				break;
			case IRProtocolConnection.ERROR_JSON_LICENCE:
				Toast.makeText(context, R.string.ir_error_licence, Toast.LENGTH_SHORT).show();
				viewState.setStatusMessage(null);
				viewState.setErrorMessage(context.getString(R.string.ir_error_licence));
				break;
		}
	}

	// ################### BLUETOOTH CALLBACKS ###################
	@Override
	public void onBluetoothBind() {
		// Bluetooth nicht aktiviert
		if (!bluetooth.isEnabled()) {
			// When Bluetooth is off, a dialog asks to enable it: declining finishes the Activity,
			// and accepting calls enable. The method returns here without reading streams or
			// state.
			new BluetoothDialog(context, new BluetoothDialog.BluetoothDialogListener() {
				@Override
				public void onDecline() {
					getActivity().finish();
				}

				@Override
				public void onAccept() {
					bluetooth.enable();
				}
			}).startDialog();
			return;
		}

		// The streams are read in every case. Name and address are set before the connected state,
		// so the redraw triggered by setStateConnected already has the subtitle name.
		inputStream = bluetooth.getInputStream();
		outputStream = bluetooth.getOutputStream();

		if (bluetooth.isStateConnecting()) {
			viewState.setStateConnecting();
		} else if (bluetooth.isStateConnected()) {
			viewState.setDeviceName(bluetooth.getDeviceName());
			viewState.setDeviceAddress(bluetooth.getDeviceAddress());
			viewState.setStateConnected();
		} else {
			viewState.setStateUnconnected();
		}
	}

	@Override
	public void onBluetoothEnabled() {
		Log.i(TAG, "Bluetooth wurde aktiviert");
	}

	@Override
	public void onBluetoothDisabled() {
		// Reacts only while bound; then the screen cannot work and the Activity is finished.
		if (bluetooth.isBounded()) {
			Toast.makeText(context, R.string.bluetooth_disable, Toast.LENGTH_LONG).show();
			Activity activity = getActivity();
			if (activity != null) {
				activity.finish();
			}
		}
	}

	@Override
	public void onBluetoothUnconnected() {
		// The status is cleared before the state change, so the unconnected redraw shows its
		// default text.
		viewState.setStatusMessage(null);
		viewState.setStateUnconnected();
	}

	@Override
	public void onBluetoothConnecting() {
		viewState.setStateConnecting();
	}

	@Override
	public void onBluetoothConnected(String deviceName, String deviceAddress) {
		// Remembering the address makes the button offer a reconnect next time. The new streams go
		// to the shared ReaderThread and, after the state is set, to the protocol service.
		Preferences.setLastbtdevice(context, deviceAddress);
		inputStream = bluetooth.getInputStream();
		outputStream = bluetooth.getOutputStream();
		ReaderThread.getReaderThread(null).setStream(inputStream);
		viewState.setDeviceName(deviceName);
		viewState.setDeviceAddress(deviceAddress);
		viewState.setStateConnected();

		// Setzt Streams innerhalb IRService
		irProtocol.setStreams(inputStream, outputStream);
	}

	@Override
	public void onBluetoothError(int error) {
		switch(error) {
			// Failing to enable Bluetooth ends the Activity; a failed connect only shows a toast,
			// and any other code is ignored.
			case BluetoothConnection.ERROR_CANNOT_ENABLED:
				Log.i(TAG, "Bluetooth kann nicht aktiviert werden");
				Toast.makeText(context, R.string.bluetooth_no, Toast.LENGTH_LONG).show();
				Activity activity = getActivity();
				if (activity != null) {
					activity.finish();
				}
				break;
			case BluetoothConnection.ERROR_CANNOT_CONNECT:
				Toast.makeText(context, R.string.bluetooth_error_connect, Toast.LENGTH_LONG).show();
				break;
		}
	}
	
	// ################### ENDE CALLBACKS ###################
	

	private class ButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Each click clears the status and sets progress to -1, so a started readout shows a
			// spinning bar until the first progress arrives. While connecting, or while a readout
			// runs, the click does nothing else.
			viewState.setStatusMessage(null);
			viewState.setProgress(-1);
			// Without an argument MAC: unconnected with a remembered device connects to it,
			// unconnected without one opens the picker, and connected, bound and idle starts a
			// readout.
			if (getReadMac() == null) {
				if (viewState.isStateUnconnected() && Preferences.getLastbtdevice() != null) {
					bluetooth.connect(Preferences.getLastbtdevice());
				} else if (viewState.isStateUnconnected() && Preferences.getLastbtdevice() == null) {
					selectDevice();
				} else if (viewState.isStateConnected() && irProtocol.isBounded() && !irProtocol.isWorking()) {
					// Readout mode: a numbered JSON readout, a new JSON readout with the service
					// message and date-time, or the file readout by default.
					if (isReadInJSON()) {
						irProtocol.readInJSON(getReadInJSONNumber());
					} else if (isReadInNewJSON()) {
						irProtocol.readInNewJSON(extraToServiceMessage(), getDateTime());
					} else {
						irProtocol.readInFile();
					}
				}
			} else {
				// With an argument MAC, an unconnected click connects straight to that address,
				// and the picker is never shown.
				if (viewState.isStateUnconnected()) {
					bluetooth.connect(getReadMac());
				} else if (viewState.isStateConnected() && irProtocol.isBounded() && !irProtocol.isWorking()) {
					if (isReadInJSON()) {
						irProtocol.readInJSON(getReadInJSONNumber());
					} else if (isReadInNewJSON()) {
						irProtocol.readInNewJSON(extraToServiceMessage(), getDateTime());
					} else {
						irProtocol.readInFile();
					}
				}
			}
		}
	}

	/**
	 * The hosting Activity receives the finished readout through this interface, either as the
	 * device memory row id or as JSON.
	 */
	public interface ReadoutCallback {
		/**
		 * Called from onIRProtocolFinishedEBTM with the row id, and from onIRProtocolFinishedJSON
		 * with the readout as JSON.
		 */
		void onReadoutFinished(long id);
		void onReadoutFinished(JSONObject message);
	}
}
