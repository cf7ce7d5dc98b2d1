package de.pridevo.bluetooth;

import android.os.Binder;
import android.os.Messenger;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * {@link Binder Binder} für eine Bluetooth-Verbindung.
 *
 */
public class BluetoothBinder extends Binder {
	private BluetoothHandler handler;

	/**
	 * Erzeugt ein neues {@link Binder Binder} für den übergebenen {@link BluetoothHandler BluetoothHandler}.
	 * @param handler Der {@link BluetoothHandler BluetoothHandler}.
	 */
	public BluetoothBinder(BluetoothHandler handler) {
		this.handler = handler;
	}
	
	
	/**
	 * Liefert einen {@link Messenger Messenger} zur Bluetooth-Verbindung.
	 * @return Ein {@link Messenger Messenger}.
	 */
	public Messenger getMessenger() {
		// Each call wraps the same handler in a new Messenger. Messages sent through it are
		// handled on the handler's looper thread.
		return new Messenger(handler);
	}
	
	
	/**
	 * Liefert den {@link InputStream InputStream} der aktuellen Bluetooth-Verbindung.
	 * @return Der {@link InputStream InputStream}.
	 */
	public InputStream getInputStream() {
		// This runs directly on the caller's thread, not through the looper. It returns null
		// unless the connection state is 102.
		return handler.getInputStream();
	}
	
	
	/**
	 * Liefert den {@link OutputStream OutputStream} der aktuellen Bluetooth-Verbindung.
	 * @return Der {@link OutputStream OutputStream}.
	 */
	public OutputStream getOutputStream() {
		return handler.getOutputStream();
	}
	
	
	/**
	 * Liefert den Status der aktuellen Bluetooth-Verbindung.
	 * @return Den Status.
	 */
	protected int getState() {
		// Without a connector this reads as 100.
		return handler.getState();
	}
	
	
	/**
	 * Liefert den Namen des verbundenen Gerätes.
	 * @return Der Name.
	 */
	protected String getDeviceName() {
		return handler.getDeviceName();
	}
	
	
	/**
	 * Liefert die Adresse des verbundenen Gerätes.
	 * @return Die Adresse.
	 */
	protected String getDeviceAddress() {
		return handler.getDeviceAddress();
	}
}
