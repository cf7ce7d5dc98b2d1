/*
 * Reacts to the sync broadcast by showing or updating one notification for new measurements and
 * one for new reports. Each shows a running total of new items since it was last cleared, and only
 * when notifications are enabled in preferences. Preferences.read must run first, because both the
 * notification check and getBuilder's vibration check depend on it. The totals are static and in
 * memory; the remove methods cancel a notification and reset its total.
 */
package de.pridevo.ir;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import de.pridevo.cloudcontract.CloudContract;
import de.pridevo.ir.pref.Preferences;

public class SyncReceiver extends BroadcastReceiver {
	
	private static final String TAG = SyncReceiver.class.getCanonicalName();

    /**
     * Used both as notification ids and as PendingIntent request codes, which keeps the two open
     * intents apart.
     */
    static final private int NOTIFICATION_MEASUREMENT = 1;
    static final private int NOTIFICATION_MEASUREMENT_ARCHIV = 2;

    /**
     * Static so the totals outlive each receiver object; being in memory, they start again at 0 in
     * a new process.
     */
    private static int measurementArchivCount = 0;
    private static int measurementCount = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored.
        if (intent.getAction().equals("de.pridevo.sync.intent.Broadcast")) {
            // check preferences
            Preferences.read(context);
            // Returning here skips counting, so items synced while notifications are off are never
            // added to the totals.
            if (!Preferences.isNotificationenable())
                return;
			
            Notification notification;
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                CloudContract.SyncCounter counterMeasurement = (CloudContract.SyncCounter) bundle.getSerializable("counterMeasurement");
                CloudContract.SyncCounter counterMeasurementArchiv = (CloudContract.SyncCounter) bundle.getSerializable("counterMeasurementArchiv");
                if (counterMeasurement != null && counterMeasurement.numNew > 0) {
                    // Example: 3 new items and then 2 more before clearing show 5, and the same id
                    // replaces the earlier notification.
                    measurementCount += counterMeasurement.numNew;
                    notification = buildMeasurementNotification(context, measurementCount);
                    notificationManager.notify(NOTIFICATION_MEASUREMENT, notification);
                }
                if (counterMeasurementArchiv != null && counterMeasurementArchiv.numNew > 0) {
                    measurementArchivCount += counterMeasurementArchiv.numNew;

                    notification = buildReportNotification(context, measurementArchivCount);
                    notificationManager.notify(NOTIFICATION_MEASUREMENT_ARCHIV, notification);
                }
            }
        }
	}

    private Notification buildMeasurementNotification(Context context, int count) {
        Intent intentOpen = new Intent();
        intentOpen.setClass(context, MainActivity.class);
        intentOpen.putExtra(MainActivity.EXTRA_OPEN, DrawerFragment.SELECTION_MEASUREMENTS);
        // The flags clear the task and start MainActivity anew, with EXTRA_OPEN choosing the
        // drawer section.
        intentOpen.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same
        // request code.
        PendingIntent pendingIntentOpen = PendingIntent.getActivity(context, NOTIFICATION_MEASUREMENT, intentOpen, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = getBuilder(context)
            .setContentTitle(context.getString(R.string.notification_measurement_title))
            .setContentText(context.getString(R.string.notification_measurement_text))
            .setContentInfo(Integer.toString(count))
            .setSmallIcon(R.drawable.ic_drawer_measurement)
            .setContentIntent(pendingIntentOpen);
        return builder.build();
    }

    /**
     * Same as the measurement notification except for the "open" extra, the request code, the texts
     * and the icon.
     */
    private Notification buildReportNotification(Context context, int count) {
        Intent intentOpen = new Intent();
        intentOpen.setClass(context, MainActivity.class);
        intentOpen.putExtra(MainActivity.EXTRA_OPEN, DrawerFragment.SELECTION_REPORTS);
        intentOpen.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntentOpen = PendingIntent.getActivity(context, NOTIFICATION_MEASUREMENT_ARCHIV, intentOpen, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = getBuilder(context);
        builder.setContentTitle(context.getString(R.string.notification_report_title))
                .setContentText(context.getString(R.string.notification_report_text))
                .setContentInfo(Integer.toString(count))
                .setSmallIcon(R.drawable.ic_drawer_report)
                .setContentIntent(pendingIntentOpen);

        return builder.build();
    }

    private NotificationCompat.Builder getBuilder(Context context) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // Auto-cancel dismisses the notification on tap, but only the remove methods reset the
        // total.
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setAutoCancel(true);
        // The vibration choice comes from the preferences read in onReceive.
        if (Preferences.isVibrateenable()) {
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND|NotificationCompat.DEFAULT_VIBRATE);
        } else {
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
        }
        // Red light, on for 600 ms and off for 400 ms.
        builder.setLights(Color.RED, 600, 400);
        return builder;
    }


    /**
     * Resetting the count makes the next notification count from new items only.
     */
    public static void removeMeasurementNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(SyncReceiver.NOTIFICATION_MEASUREMENT);
        measurementCount = 0;
    }

    public static void removeMeasurementArchivNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(SyncReceiver.NOTIFICATION_MEASUREMENT_ARCHIV);
        measurementArchivCount = 0;
    }


}
