package de.pridevo.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Nimmt die Nachrichten von der Activity entgegen.
 *
 */
public class BluetoothHandler extends Handler {
	/** @hide */
	private static final String TAG = BluetoothHandler.class.getCanonicalName();
	
	/** @hide */
	protected static final int MESSAGE_BLUETOOTH_ENABLE = 1;
	/** @hide */
	protected static final int MESSAGE_BLUETOOTH_ENABLED = 2;
	/** @hide */
	protected static final int MESSAGE_BLUETOOTH_CONNECT = 3;
	/** @hide */
	protected static final int MESSAGE_BLUETOOTH_RESET = 4;
	/** @hide */
	protected static final int MESSAGE_BLUETOOTH_DISABLE = 5;
	/** @hide */
	protected static final int MESSAGE_BLUETOOTH_DISABLED = 6;
	/** @hide */
	protected static final int MESSAGE_ADD_MESSENGER = 7;
	/** @hide */
	protected static final int MESSAGE_REMOVE_MESSENGER = 8;
	/** @hide */
	protected static final int MESSAGE_STATE_CHANGE = 9;
	/** @hide */
	protected static final int MESSAGE_CONNECTION_FAILED = 10;
	
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothConnector bluetoothConnector;
	private ArrayList<Messenger> clientMessengers;
	
	/**
	 * Erzeugt einen neuen {@link BluetoothHandler BluetoothHandler}.
	 * @param looper Der {@link Looper Looper} an den die Nachrichten weitergeleitet werden.
	 */
	public BluetoothHandler(Looper looper) {
		super(looper);
		
		this.clientMessengers = new ArrayList<Messenger>();
		// This is null on devices without Bluetooth; enable requests then report
		// ERROR_CANNOT_ENABLED.
		this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		// Bluetooth Connector wird gleich erzeigt, wenn Bluetooth bereits aktiviert ist.
		if (this.bluetoothAdapter != null && this.bluetoothAdapter.isEnabled())
			this.bluetoothConnector = new BluetoothConnector(this);
	}
	
	
	/**
	 * Aktiviert die Bluetooth-Unterstützung.
	 */
	private void enableBluetooth() {
		// With no adapter, or when enable() is refused, the clients get ERROR_CANNOT_ENABLED. If
		// enable() is accepted, READY is not sent here but only once MESSAGE_BLUETOOTH_ENABLED
		// arrives.
		if (bluetoothAdapter == null) {
			Message message = Message.obtain();
			message.what = BluetoothConnection.MESSAGE_CLIENT_ERROR;
			message.arg1 = BluetoothConnection.ERROR_CANNOT_ENABLED;
			sendClientMessage(message);			
		} else if (!bluetoothAdapter.isEnabled()) {
			if (!bluetoothAdapter.enable()) {
				Message message = Message.obtain();
				message.what = BluetoothConnection.MESSAGE_CLIENT_ERROR;
				message.arg1 = BluetoothConnection.ERROR_CANNOT_ENABLED;
				sendClientMessage(message);
			}
		} else {
			onBluetoothEnabled();
		}
	}
	
	
	/**
	 * Erzeugt bei Bedarf den {@link BluetoothConnector BluetoothConnector} und benachrichtigt die Clients.
	 */
	private void onBluetoothEnabled() {
		// An existing connector is kept, so repeated enables do not replace it.
		if (bluetoothConnector == null)
			bluetoothConnector = new BluetoothConnector(this);

		Message message = Message.obtain();
		message.what = BluetoothConnection.MESSAGE_CLIENT_READY;
		sendClientMessage(message);		
	}
	
	
	/**
	 * Deaktiviert die Bluetooth-Unterstützung.
	 */
	private void disableBluetooth() {
		if (bluetoothAdapter != null)
			bluetoothAdapter.disable();	
	}
	
	
	/**
	 * Wird aufgerufen, wenn die Bluetooth-Unterstützung deaktiviert wurde.
	 */
	private void onBluetoothDisabled() {
		// The connector is reset before it is dropped; the next enable creates a new one.
		if (bluetoothConnector != null) {
			bluetoothConnector.reset();
			bluetoothConnector = null;
		}
		
		Message message = Message.obtain();
		message.what = BluetoothConnection.MESSAGE_CLIENT_DISABLED;
		sendClientMessage(message);
	}
	
	
	/**
	 * Baut die Verbindung zum Zielgerät auf.
	 * @param deviceAddress Die Adresse des Zielgeräts.
	 */
	protected void connect(String deviceAddress) {		
		// The address must be in upper-case colon form, e.g. "00:11:22:AA:BB:CC". Lower case or
		// null fails and is only logged; no error goes to the clients.
		if (BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
			// Without an adapter there is no connector either, and the request is only logged.
			BluetoothDevice device = bluetoothAdapter != null ? bluetoothAdapter.getRemoteDevice(deviceAddress) : null;
			
			if (bluetoothConnector != null)
				bluetoothConnector.connect(device);
			else
				Log.e(TAG, "no bluetooth connector");
		} else {
			Log.e(TAG, "invalid address");
		}
	}
	
	
	/**
	 * Fügt einen neuen Client hinzu.
	 * @param messenger Der {@link Messenger Messenger} des Clients.
	 */
	private void addClientMessenger(Messenger messenger) {
		// There is no duplicate check: a messenger added twice receives each message twice, and
		// one remove takes out only one entry.
		this.clientMessengers.add(messenger);
	}
	
	
	/**
	 * Entfernt einen Client.
	 * @param messenger Der {@link Messenger Messenger} des Clients.
	 */
	private void removeClientMessenger(Messenger messenger) {
		this.clientMessengers.remove(messenger);
	}
	
	
	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case MESSAGE_ADD_MESSENGER:
			addClientMessenger(message.replyTo);
			break;
			
		case MESSAGE_REMOVE_MESSENGER:
			removeClientMessenger(message.replyTo);
			break;
			
		case MESSAGE_BLUETOOTH_ENABLE:
			enableBluetooth();
			break;
			
		case MESSAGE_BLUETOOTH_DISABLE:
			disableBluetooth();
			break;
			
		case MESSAGE_BLUETOOTH_DISABLED:
			onBluetoothDisabled();
			break;
			
		case MESSAGE_BLUETOOTH_ENABLED:
			onBluetoothEnabled();
			break;

		case MESSAGE_BLUETOOTH_CONNECT:
			connect((String)message.obj);
			break;
			
		case MESSAGE_BLUETOOTH_RESET:
			if (bluetoothConnector != null)
				bluetoothConnector.reset();
			break;
			
		case MESSAGE_STATE_CHANGE:
			Message clientMessage = Message.obtain();
			clientMessage.what = BluetoothConnection.MESSAGE_CLIENT_STATE_CHANGED;
			clientMessage.arg1 = message.arg1;
			// arg1 and the bundle are forwarded unchanged, so the client sees the connector's
			// state code and device keys.
			clientMessage.setData(message.getData());
			sendClientMessage(clientMessage);
			break;
			
		case MESSAGE_CONNECTION_FAILED:
			clientMessage = Message.obtain();
			clientMessage.what = BluetoothConnection.MESSAGE_CLIENT_ERROR;
			clientMessage.arg1 = BluetoothConnection.ERROR_CANNOT_CONNECT;
			sendClientMessage(clientMessage);
			break;
		}
	}
	
	
	/**
	 * Wrapper-Methode um eine Nachricht an alle Clients zu verschicken.
	 * @param message Die {@link Message Message}.
	 */
	private void sendClientMessage(Message message) {
		if (message == null)
			return;
		
		// Each client gets its own copy, because one Message cannot be sent more than once. The
		// original is recycled afterwards and must not be reused by the caller. The loop runs over
		// a copy of the list, because an unreachable client is removed while it runs.
		for (Messenger messenger : new ArrayList<Messenger>(clientMessengers))
			sendClientMessage(messenger, Message.obtain(message));
		
		message.recycle();
	}
	

	/**
	 * Wrapper-Methode um eine Nachricht an einen Client zu verschicken. Wenn
	 * das Verschicken der Nachricht eine Exception wirft, wird der Client
	 * aus der Liste der Clients entfernt.
	 * @param messenger Der Empfänder.
	 * @param message Die {@link Message Message}.
	 */
	private void sendClientMessage(Messenger messenger, Message message) {
		try {
			messenger.send(message);
		} catch (RemoteException e) {
			// A client that cannot be reached is dropped, so later broadcasts skip it.
			this.removeClientMessenger(messenger);
			Log.e(TAG, "send message to client", e);
		}
	}
	
	
	/**
	 * Liefert den {@link InputStream InputStream} für das verbundene Gerät.
	 * @return Der {@link InputStream InputStream}.
	 */
	protected InputStream getInputStream() {
		// 102 = verbunden
		if (bluetoothConnector == null || bluetoothConnector.getState() != 102)
			return null;
		
		return bluetoothConnector.getInputStream();
	}
	
	
	/**
	 * Liefert den {@link OutputStream OutputStream} für das verbundene Gerät.
	 * @return Der {@link OutputStream OutputStream}.
	 */
	protected OutputStream getOutputStream() {
		// 102 = verbunden
		if (bluetoothConnector == null || bluetoothConnector.getState() != 102)
			return null;
		
		return bluetoothConnector.getOutputStream();
	}
	
	
	/**
	 * Liefert den status der Verbindung.
	 * @return Der Status. 
	 */
	protected int getState() {
		if (bluetoothConnector != null)
			return bluetoothConnector.getState();
		
		// 100 = getrennt
		return 100;
	}
	
	
	/**
	 * Liefert den Namen des verbundenen Gerätes.
	 * @return Der Name.
	 */
	protected String getDeviceName() {
		if (bluetoothConnector == null)
			return null;
		
		return bluetoothConnector.getDeviceName();
	}
	
	
	/**
	 * Liefert die Adresse des verbundenen Gerätes.
	 * @return Die Adresse.
	 */
	protected String getDeviceAddress() {
		if (bluetoothConnector == null)
			return null;
		
		return bluetoothConnector.getDeviceAddress();
	}
}
