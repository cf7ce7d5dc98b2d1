package de.pridevo.cloud.gcm;

import android.content.Context;

import de.pridevo.cloud.sync.SyncHelper;

import java.util.Timer;
import java.util.TimerTask;

public class GCMTimer {
	private static final String TAG = GCMTimer.class.getCanonicalName();
	
	private static TimeoutSyncTask timeoutSyncTask;
	private static Timer timer;
	
	/**
	 * Ten seconds, in milliseconds (1000 * 10).
	 */
	private static final long TIMEOUT = 1000 * 10;
	
	private static class TimeoutSyncTask extends TimerTask {
		private Context context;

		public TimeoutSyncTask(Context context) {
			this.context = context;
		}

		@Override
		public void run() {
			SyncHelper.requestSync(context);
			// Clearing the shared state once the task has fired lets the next notifySync start
			// fresh. A timer scheduled by a push in the meantime is left running.
			synchronized (GCMTimer.class) {
				if (timeoutSyncTask != this)
					return;
				timer.cancel();
				timer = null;
				timeoutSyncTask = null;
			}
		}
	}
	
	/**
	 * Debounces pushes: each call cancels any pending timer and restarts the countdown. A burst of
	 * pushes therefore yields one sync, ten seconds after the last call.
	 */
	public static synchronized void notifySync(Context context) {
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timeoutSyncTask = new TimeoutSyncTask(context);

		timer.schedule(timeoutSyncTask, TIMEOUT);
	}
}
