package de.pridevo.ir.info;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;

import de.pridevo.ir.R;

/**
 * Shows an EULA. With <code>show</code> it is shown once per EULA version,
 * with <code>showAlways</code> on every call.
 */
public class EulaDialog {

	private static final String PREFERENCES_EULA = "eula"; //$NON-NLS-1$
	private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted"; //$NON-NLS-1$

	/**
	 * Shows the EULA unless its current version has already been accepted.
	 * @param activity The activity to be used in the dialog.
	 * @return <code>true</code> if the current version was already accepted, otherwise <code>false</code>.
	 */
	public static boolean show(final Activity activity) {
		final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_EULA, Activity.MODE_PRIVATE);
		final String versionCurrent = activity.getString(R.string.eula_version);
		final String accepted = preferences.getString(PREFERENCE_EULA_ACCEPTED, null);

		// Any change to R.string.eula_version shows the dialog again, even after an earlier
		// acceptance.
		if (accepted == null || !TextUtils.equals(accepted, versionCurrent)) {
			showDialog(activity, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					// The version is stored only on accept. Refusing or cancelling stores nothing,
					// so the dialog comes back next time.
					preferences.edit().putString(PREFERENCE_EULA_ACCEPTED, versionCurrent).commit();
				}
			});
			// The dialog is asynchronous, so false only means it is being shown, not that the user
			// refused.
			return false;
		}

		return true;
	}

	/**
	 * Shows the EULA for every call.
	 * @param activity The activity to be used in the dialog.
	 */
	public static void showAlways(final Activity activity) {
		// Accepting here only dismisses the dialog and stores nothing.
		showDialog(activity, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			}
		});
	}

	private static void showDialog(final Activity activity, final DialogInterface.OnClickListener listener) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.eula_title);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.eula_accept, listener);
		builder.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			};
		});

		// Back or an outside tap counts as refusing and closes the activity.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				activity.finish();
			}
		});

		builder.setMessage(R.string.eula_content);
		builder.create().show();
	}
}
