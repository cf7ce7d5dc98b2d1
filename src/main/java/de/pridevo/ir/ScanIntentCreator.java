package de.pridevo.ir;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

/**
 * Baut den Intent einer Barcode-Scanner-App, die das Ergebnis als SCAN_RESULT zurückgibt.
 */
public class ScanIntentCreator {

	public static final String QR_CODE_TYPES = "QR_CODE";

	private static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";

	/**
	 * @return Der Intent, oder null mit einem Hinweis, wenn keine Scanner-App installiert ist.
	 */
	public static Intent getIntent(Activity activity, String types) {
		Intent intent = new Intent(ACTION_SCAN);
		intent.putExtra("SCAN_FORMATS", types);
		if (activity.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
			Toast.makeText(activity, R.string.scan_no_app, Toast.LENGTH_LONG).show();
			return null;
		}
		return intent;
	}
}
