package de.pridevo.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Messenger;
import android.os.Process;

/**
 * Bluetooth Hintergrund Service. Läuft außerhalb der Activity und verwaltet die 
 * Kommunikation mit den angebundenen Bluetooth Geräten.
 *
 */
public class BluetoothService extends Service {
	private final static String TAG = BluetoothService.class.getCanonicalName();
	
	private Messenger messenger;
	private BluetoothBinder binder;
	private BluetoothBroadcastReceiver broadcastReceiver;
	private HandlerThread thread;
	
	
	@Override
	public void onCreate() {		
		// A dedicated thread keeps Bluetooth work and client requests off the main thread and
		// handles them one message at a time.
		thread = new HandlerThread("BluetoothService", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		
		// Handler für Nachrichten an den Hintergrund-Thread
		BluetoothHandler handler = new BluetoothHandler(thread.getLooper());
		
		// Der Messenger kann nur für die Nachrichten von BluetoothConnection verwendet werden, die
		// in BluetoothConnection.sendMessage() definiert sind!
		messenger = new Messenger(handler);
		
		// Zur Kommunikation mit der Activity
		binder = new BluetoothBinder(handler);
		
		// Empfängt Änderungen des Bluetooth-Status.
		broadcastReceiver = new BluetoothBroadcastReceiver(messenger);
	    IntentFilter filters = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		// Bluetooth state broadcasts go through the same messenger, so they queue with client
		// requests on the handler thread.
		registerReceiver(broadcastReceiver, filters);
	}
	

	@Override
	public IBinder onBind(Intent intent) {
		// Every client receives this same binder.
		return binder;
	}
	

	@Override
	public void onDestroy() {
		unregisterReceiver(broadcastReceiver);
		// The thread belongs to this service's lifetime; the next onCreate starts a new one.
		thread.quit();
		super.onDestroy();
	}
}
