package de.pridevo.host;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncStatusObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * Host glue: the system's sync status service, which Robolectric's content resolver lacks. Sync
 * status observers are kept and told when the host runs a sync (see SyncRunner); a sync counts
 * as pending from its request until the host runs it.
 */
@Implements(ContentResolver.class)
public class SyncShadowContentResolver extends ShadowContentResolver {

    private static final List<SyncStatusObserver> observers = new ArrayList<>();

    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
        synchronized (observers) {
            observers.add(callback);
        }
        return callback;
    }

    @Implementation
    protected static void removeStatusChangeListener(Object handle) {
        synchronized (observers) {
            observers.remove(handle);
        }
    }

    @Implementation
    protected static boolean isSyncPending(Account account, String authority) {
        Status status = getStatus(account, authority);
        return status != null && status.syncRequests > 0;
    }

    /** How many times the observer is registered now. */
    public static int registrations(SyncStatusObserver observer) {
        synchronized (observers) {
            return (int) observers.stream().filter(o -> o == observer).count();
        }
    }

    /** Called by the host after it has run the requested syncs of an account. */
    public static void syncDone(Account account, String authority) {
        Status status = getStatus(account, authority);
        if (status != null)
            status.syncRequests = 0;
        List<SyncStatusObserver> copy;
        synchronized (observers) {
            copy = new ArrayList<>(observers);
        }
        for (SyncStatusObserver observer : copy)
            observer.onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_PENDING);
    }
}
