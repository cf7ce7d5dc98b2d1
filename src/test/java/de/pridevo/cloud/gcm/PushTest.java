/*
 * Tests GCMNotification and GCMBroadcastReceiver against the server and account that CloudRule
 * provides. enable registers the device with the server and sets a periodic sync of 300 seconds
 * for the account, and a second enable must not register again. A push whose sync extra is true
 * leads to exactly one sync request, which is expected around ten seconds after the push rather
 * than at once.
 */
package de.pridevo.cloud.gcm;

import static org.junit.Assert.*;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Intent;

import de.pridevo.CloudRule;
import de.pridevo.Await;
import de.pridevo.host.AndroidHost;
import de.pridevo.host.CloudServerStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/** Registering for push messages with the cloud stand-in, and a push that asks for a sync. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Rule
    public CloudRule cloud = new CloudRule();

    private CloudServerStandIn server;
    private Account account;

    @Before
    public void setUp() {
        server = cloud.server;
        account = cloud.account();
    }

    @Test
    public void enableRegistersTheDeviceAndSetsThePeriodicSync() throws Exception {
        assertTrue(new GCMNotification(AndroidHost.app()).enable());
        // Both effects are polled for up to 30 seconds, since they may become visible only after
        // enable has returned.
        Await.until("registration", () -> server.getRegistrationIds().size() == 1
                && ContentResolver.getPeriodicSyncs(account, AndroidHost.AUTHORITY).size() == 1, 30000);
        assertEquals(300, ContentResolver.getPeriodicSyncs(account, AndroidHost.AUTHORITY).get(0).period);
        // registered once: a second enable keeps the stored id
        assertTrue(new GCMNotification(AndroidHost.app()).enable());
        assertEquals(1, server.getRegistrationIds().size());
    }

    @Test
    public void aPushWithSyncRequestsASyncTenSecondsLater() throws Exception {
        GCMBroadcastReceiver receiver = new GCMBroadcastReceiver();
        // The sync=false push comes first and must add no request, so the later total is 1, not 2.
        receiver.onReceive(AndroidHost.app(), new Intent().putExtra("sync", "false"));
        receiver.onReceive(AndroidHost.app(), new Intent().putExtra("sync", "true"));
        // After eight seconds no request may exist yet. The following wait of up to five more
        // seconds covers the ten-second mark with room to spare.
        Thread.sleep(8000);
        assertEquals(0, ShadowContentResolver.getStatus(account, AndroidHost.AUTHORITY).syncRequests);
        Await.until("sync request", () -> ShadowContentResolver.getStatus(account, AndroidHost.AUTHORITY) != null
                && ShadowContentResolver.getStatus(account, AndroidHost.AUTHORITY).syncRequests == 1, 5000);
    }
}
