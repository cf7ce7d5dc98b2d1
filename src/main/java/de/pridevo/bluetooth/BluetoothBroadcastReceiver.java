package de.pridevo.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * Leitet Änderungen des Bluetooth-Status an den {@link BluetoothHandler BluetoothHandler} weiter.
 */
public class BluetoothBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = BluetoothBroadcastReceiver.class.getCanonicalName();

	private final Messenger messenger;

	public BluetoothBroadcastReceiver(Messenger messenger) {
		this.messenger = messenger;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction()))
			return;

		Message message = Message.obtain();
		switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
			case BluetoothAdapter.STATE_ON:
				message.what = BluetoothHandler.MESSAGE_BLUETOOTH_ENABLED;
				break;
			case BluetoothAdapter.STATE_OFF:
				message.what = BluetoothHandler.MESSAGE_BLUETOOTH_DISABLED;
				break;
			default:
				return;
		}
		try {
			messenger.send(message);
		} catch (RemoteException e) {
			Log.e(TAG, "send message to service", e);
		}
	}
}
