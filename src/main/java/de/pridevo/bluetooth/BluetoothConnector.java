package de.pridevo.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Baut die RFCOMM-Verbindung zum seriellen Dienst eines Geräts auf und meldet die Zustände
 * 100 (getrennt), 101 (verbindet) und 102 (verbunden) an den {@link BluetoothHandler BluetoothHandler}.
 */
public class BluetoothConnector {
	private static final String TAG = BluetoothConnector.class.getCanonicalName();

	/** Serial Port Profile */
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final BluetoothHandler handler;
	private BluetoothSocket socket;
	private InputStream inputStream;
	private OutputStream outputStream;
	private String deviceName;
	private String deviceAddress;
	private int state = 100;

	public BluetoothConnector(BluetoothHandler handler) {
		this.handler = handler;
	}

	/**
	 * Verbindet auf einem eigenen Thread mit dem Gerät; eine bestehende Verbindung wird vorher getrennt.
	 * @param device Das Zielgerät.
	 */
	public synchronized void connect(final BluetoothDevice device) {
		reset();
		setState(101, null);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					BluetoothSocket newSocket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
					newSocket.connect();
					synchronized (BluetoothConnector.this) {
						socket = newSocket;
						inputStream = newSocket.getInputStream();
						outputStream = newSocket.getOutputStream();
						deviceName = device.getName();
						deviceAddress = device.getAddress();
						Bundle data = new Bundle();
						data.putString("device_name", deviceName);
						data.putString("device_address", deviceAddress);
						setState(102, data);
					}
				} catch (IOException e) {
					Log.e(TAG, "connect", e);
					handler.obtainMessage(BluetoothHandler.MESSAGE_CONNECTION_FAILED).sendToTarget();
					setState(100, null);
				}
			}
		}, "BluetoothConnector").start();
	}

	/**
	 * Schließt die Verbindung.
	 */
	public synchronized void reset() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				Log.e(TAG, "close", e);
			}
		}
		socket = null;
		inputStream = null;
		outputStream = null;
		deviceName = null;
		deviceAddress = null;
		if (state != 100)
			setState(100, null);
	}

	private synchronized void setState(int state, Bundle data) {
		this.state = state;
		Message message = handler.obtainMessage(BluetoothHandler.MESSAGE_STATE_CHANGE, state, -1);
		if (data != null)
			message.setData(data);
		message.sendToTarget();
	}

	public synchronized int getState() {
		return state;
	}

	public synchronized InputStream getInputStream() {
		return inputStream;
	}

	public synchronized OutputStream getOutputStream() {
		return outputStream;
	}

	public synchronized String getDeviceName() {
		return deviceName;
	}

	public synchronized String getDeviceAddress() {
		return deviceAddress;
	}
}
