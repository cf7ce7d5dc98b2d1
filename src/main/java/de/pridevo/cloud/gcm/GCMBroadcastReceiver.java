/*
 * Receives push intents and, for a regular message whose extras set sync to "true", calls
 * GCMTimer.notifySync. That call restarts a ten-second timer, so pushes that arrive within ten
 * seconds of each other lead to a single SyncHelper.requestSync.
 */
package de.pridevo.cloud.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = GCMBroadcastReceiver.class.getCanonicalName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
	    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
	    String messageType = gcm.getMessageType(intent);

	    if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
	        /*
	         * Only regular GCM messages are handled here; other message types are ignored.
	         */
	        Bundle extras = intent.getExtras();
	        if (extras != null) {
				// A missing key defaults to "false", and only the exact lowercase string "true"
				// triggers a sync.
				String sync = extras.getString("sync", "false");
				if (sync.equals("true"))
					GCMTimer.notifySync(context);
	        }
	    }
	}
}
