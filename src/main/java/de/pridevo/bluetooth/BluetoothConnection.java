package de.pridevo.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

/**
 * Verbindung zu einem Blutooth Gerät aufbauen. Neben dem Bluetoothstatus wird auch eine
 * {@link InputStream BluetoothInputStream} und {@link OutputStream BluetoothOutputStream}
 * zur Verfügung gestellt, mit dem Daten von und zum Gerät übertragen werden können.
 *
 */
public class BluetoothConnection {
	/** @hide */
	private static final String TAG = BluetoothConnection.class.getCanonicalName();

	/** @hide */
	protected static final int MESSAGE_CLIENT_ERROR = 1;
	/** @hide */
	protected static final int MESSAGE_CLIENT_READY = 2;
	/** @hide */
	protected static final int MESSAGE_CLIENT_STATE_CHANGED = 3;
	/** @hide */
	protected static final int MESSAGE_CLIENT_DISABLED = 4;
	
	/** Bluetooth ist nicht vorhanden bzw. aktivierbar. */
	public static final int ERROR_CANNOT_ENABLED = 1;
	/** Es konnte keine Verbindung zum Gerät aufgebaut werden. */
	public static final int ERROR_CANNOT_CONNECT = 2;
	
	private BluetoothCallback callback;
	private Context context;
	private BluetoothBinder binder = null;
	private Messenger serviceMessenger = null;
	private Messenger clientMessenger = null;
	private boolean bound = false;
	
	
	/**
	 * ClientHandler wird für Nachrichten der übergeordnteten Activity verwendet. 
	 *
	 */
	private static class ClientHandler extends Handler {
		private final WeakReference<BluetoothConnection> client;
		
		public ClientHandler(BluetoothConnection client) {
			// The reference is weak so that the service's client list, which holds
			// clientMessenger, does not keep this object and its context alive. Once it is
			// collected, incoming messages are dropped.
			this.client = new WeakReference<BluetoothConnection>(client);
		}
		
		@Override
		public void handleMessage(Message message) {
			BluetoothConnection client = this.client.get();
			
			if (client == null)
				return;
			
			// Without a callback every message is discarded.
			if (client.callback == null)
				return;
			
			switch (message.what) {
			case MESSAGE_CLIENT_READY:
				client.callback.onBluetoothEnabled();
				break;
				
			case MESSAGE_CLIENT_ERROR:
				client.callback.onBluetoothError(message.arg1);
				break;
				
			case MESSAGE_CLIENT_STATE_CHANGED:
				// Zustände: 100 = getrennt, 101 = verbindet, 102 = verbunden
				switch (message.arg1) {
				// Only 100, 101 and 102 are handled; other values are ignored. The bundle keys
				// must match the ones the sender puts into the state-change data.
				case 102:
					String deviceName = message.getData().getString("device_name");
					String deviceAddress = message.getData().getString("device_address");
					client.callback.onBluetoothConnected(deviceName, deviceAddress);
					break;
					
				case 101:
					client.callback.onBluetoothConnecting();
					break;
					
				case 100:
					client.callback.onBluetoothUnconnected();
				}
				break;
				
			case MESSAGE_CLIENT_DISABLED:
				client.callback.onBluetoothDisabled();
				break;
			}
		}
	};
	
	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceMessenger = null;
			binder = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast only holds when the service runs in the same process and onBind returns its
			// BluetoothBinder.
			binder = (BluetoothBinder)service;
			serviceMessenger = binder.getMessenger();
			
			// Service wird registriert, damit der Bluetooth-Service den Client benachrichtigen kann.
			Message message = Message.obtain();
			message.what = BluetoothHandler.MESSAGE_ADD_MESSENGER;
			message.replyTo = clientMessenger;
			sendMessage(message);

			// Registration is sent first, so status messages caused by work done in
			// onBluetoothBind already reach this client.
			if (callback != null)
				callback.onBluetoothBind();
		}
	};
	

	/**
	 * Verbindet sich mit dem Bluetooth Service.
	 */
	public void bind() {
		Intent intent = new Intent(context, BluetoothService.class);
		// The service is started as well as bound, so it outlives unbind; only stop() ends it.
		context.startService(intent);
		bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}
	
	
	/**
	 * Meldet die Service Registrierung ab und trennt die Verbindung zum Bluetooth Service.
	 */
	public void unbind() {
		// Deregistration goes out before unbindService, while the messenger is still usable. If
		// not bound, sendMessage returns false and nothing is sent.
		Message message = Message.obtain();
		message.what = BluetoothHandler.MESSAGE_REMOVE_MESSENGER;
		message.replyTo = clientMessenger;
		sendMessage(message);

		// Each bind is released once. The messenger and binder are kept, because the started
		// service still takes requests after unbind (see IRAdapterFragment.onDestroy).
		if (bound)
			context.unbindService(connection);
		bound = false;
	}
	
	
	/**
	 * Stoppt den Bluetooth Service.
	 */
	public void stop() {
		Intent intent = new Intent(context, BluetoothService.class);
		context.stopService(intent);		
	}
	
	
	/**
	 * Gibt an, ob das BluetoothService an den Client gebunden ist.
	 * @return true, wenn der Service gebunden ist.
	 */
	public boolean isBounded() {
		return serviceMessenger != null && serviceMessenger.getBinder() != null;
	}

	
	/**
	 * Gibt an, ob Bluetooth aktiviert ist.
	 * @return true, wenn Bluetooth aktiviert ist.
	 */
	public boolean isEnabled() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		return bluetoothAdapter != null ? bluetoothAdapter.isEnabled() : false;		
	}
	
	
	/**
	 * Aktiviert die Bluetooth Verbindung.
	 * @return true, wenn die Nachricht verschickt werden konnte.
	 */
	public boolean enable() {
		Message message = Message.obtain();
		message.what = BluetoothHandler.MESSAGE_BLUETOOTH_ENABLE;
		return sendMessage(message);
	}

	
	/**
	 * Deaktiviert die Bluetooth Verbindung.
	 * @return true, wenn die Nachricht werschickt werden konnte.
	 */
	public boolean disable() {
		Message message = Message.obtain();
		message.what = BluetoothHandler.MESSAGE_BLUETOOTH_DISABLE;
		return sendMessage(message);
	}
	
	
	/**
	 * Verbindet mit dem Gerät mit der übergebenen Adresse.
	 * @param address Die Adresse.
	 * @return true, wenn die Nachricht verschickt werden konnte. 
	 */
	public boolean connect(String address) {
		Message message = Message.obtain();
		message.what = BluetoothHandler.MESSAGE_BLUETOOTH_CONNECT;
		// The address is checked in the service, and an invalid one is only logged there. So true
		// means only that the message was sent.
		message.obj = address;
		return sendMessage(message);
	}
	
	
	/**
	 * Trennt die Verbindung zum aktuellen Gerät.
	 */
	public void reset() {
		Message message = Message.obtain();
		message.what = BluetoothHandler.MESSAGE_BLUETOOTH_RESET;
		sendMessage(message);
	}
	
	
	/**
	 * Liefert den {@link InputStream InputStream} für das verbundene Gerät.
	 * @return Der {@link InputStream InputStream}.
	 */
	public InputStream getInputStream() {
		if (!isBounded())
			return null;
		
		return binder.getInputStream();
	}

	
	/**
	 * Liefert den {@link OutputStream OutputStream} für das verbundene Gerät.
	 * @return Der {@link OutputStream OutputStream}.
	 */
	public OutputStream getOutputStream() {
		if (!isBounded())
			return null;

		return binder.getOutputStream();
	}
	
	
	/**
	 * Liefert den Namen des verbundenen Geräts.
	 * @return Der Name oder null, wenn der Name nicht ermittelt werden konnte.
	 */
	public String getDeviceName() {
		if (!isBounded())
			return null;
		
		return binder.getDeviceName();
	}
	
	
	/**
	 * Liefert die Adresse des verbundenen Geräts.
	 * @return Die Adresse oder null, wenn die Adresse nicht ermittelt werden konnte.
	 */
	public String getDeviceAddress() {
		if (!isBounded())
			return null;
		
		return binder.getDeviceAddress();
	}
	
	
	/**
	 * Gibt an, ob der Status der Verbindung connected ist.
	 * @return true, wenn die Verbindung aufgebaut ist.
	 */
	public boolean isStateConnected() {
		// While unbound, all three state queries return false.
		if (!isBounded())
			return false;
		
		return binder.getState() == 102;
	}
	
	
	/**
	 * Gibt an, ob der Status der Verbindung connecting ist.
	 * @return true, wenn die Verbindung aufgebaut wird.
	 */
	public boolean isStateConnecting() {
		if (!isBounded())
			return false;
		
		return binder.getState() == 101;
	}
	
	
	/**
	 * Gibt an, ob der Status der Verbindung unconnected ist.
	 * @return true, wenn die Verbindung getrennt ist.
	 */
	public boolean isStateUnconnected() {
		if (!isBounded())
			return false;
		
		return binder.getState() == 100;
	}
	
	
	/**
	 * Gibt an, ob Bluetooth grundsätzlich verfügbar ist.
	 * @return true, wenn Bluetooth verfügbar ist.
	 */
	public static boolean isAvailable() {
		return BluetoothAdapter.getDefaultAdapter() != null;
	}
	
	
	/**
	 * Erzeugt eine {@link Messenger Messenger} Verbindung zum Bluetooth Service.
	 * @param context Der {@link Context Context} der übergeordneten Activity.
	 */
	public BluetoothConnection(Context context, BluetoothCallback callback) {
		this.context = context;
		this.serviceMessenger = null;
		this.callback = callback;
		// This is created once, so the same Messenger is used for add and remove and the service's
		// list can match it.
		this.clientMessenger = new Messenger(new ClientHandler(this));
	}
	
	
	/**
	 * Verschickt eine Nachricht an den Bluetooth Service.
	 * @param message Die {@link Message Message}.
	 * @return true, wenn die Nachricht verschickt werden konnte.
	 */
	private boolean sendMessage(Message message) {
		// This returns false both when unbound and when sending throws RemoteException.
		if (!isBounded())
			return false;
		
		try {
			serviceMessenger.send(message);
			return true;
		} catch (RemoteException e) {
			return false;
		}
	}
}
