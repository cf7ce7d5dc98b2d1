/*
 * Shows a yes/no dialog asking whether to switch Bluetooth on, with a checkbox preloaded from the
 * stored auto-disable setting. The instance is the click listener for both buttons. Yes saves the
 * checkbox state and then calls onAccept, while No calls onDecline and saves nothing. startDialog
 * must run before any click, since it creates the checkbox that the Yes branch reads.
 */
package de.pridevo.ir;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import de.pridevo.ir.pref.Preferences;

public class BluetoothDialog implements DialogInterface.OnClickListener {

	private CheckBox checkBoxAutodisable;
	private Context context;

	/**
	 * Listener für Bluetoothdialog
	 */
	public interface BluetoothDialogListener {
		void onAccept();

		void onDecline();
	}

	private BluetoothDialogListener callback;

	public BluetoothDialog(Context context, BluetoothDialogListener callback) {
		this.context = context;
		this.callback = callback;
	}

	public void startDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.dialog_bluetooth, null);

		// Automatisch abschalten
		checkBoxAutodisable = (CheckBox) view.findViewById(R.id.checkBoxAutodisable);
		checkBoxAutodisable.setChecked(Preferences.isAutodisable());

		// Back presses and taps outside cannot close the dialog, so it ends through one of the two
		// buttons and the callback hears that answer.
		builder.setCancelable(false);
		builder.setNegativeButton(R.string.no, this);
		builder.setPositiveButton(R.string.yes, this);
		builder.setView(view);
		builder.setMessage(R.string.bluetooth_enable);

		builder.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Without a callback a click does nothing, and the checkbox state is not saved either.
		if (callback == null) {
			return;
		}
		switch (which) {
			case DialogInterface.BUTTON_NEGATIVE:
				callback.onDecline();
				break;
			case DialogInterface.BUTTON_POSITIVE:
				// Automatisch abschalten
				Preferences.setAutodisable(context, checkBoxAutodisable.isChecked());
				callback.onAccept();
				break;
		}
	}
}
