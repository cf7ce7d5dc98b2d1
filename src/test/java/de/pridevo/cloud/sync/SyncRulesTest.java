/*
 * Checks two SyncHelper time rules and SyncLock, the counter a sync waits on until its outstanding
 * requests are done.
 */
package de.pridevo.cloud.sync;

import static org.junit.Assert.*;

import org.junit.Test;

import java.io.IOException;

public class SyncRulesTest {

    @Test
    public void remoteNewerAndUnequal() throws Exception {
        // A null local time counts as older than any remote time. Times are compared as instants:
        // 08:00 at +0100 and 07:00 at +0000 are the same, so neither newer nor unequal, while one
        // second later is newer.
        assertTrue(SyncHelper.isRemoteNewer(null, "2026-12-01T08:00:00+0100"));
        assertFalse(SyncHelper.isRemoteNewer("2026-12-01T08:00:00+0100", "2026-12-01T07:00:00+0000"));
        assertTrue(SyncHelper.isRemoteNewer("2026-12-01T08:00:00+0100", "2026-12-01T08:00:01+0100"));
        assertFalse(SyncHelper.isUnequal("2026-12-01T08:00:00+0100", "2026-12-01T07:00:00+0000"));
    }

    @Test
    public void syncLockWaitsForItsRequestsAndPassesOnTheFirstError() throws Exception {
        SyncLock lock = new SyncLock();
        // A removeRequest on an empty lock must not push the count below zero. If it reached -1,
        // the addRequest after it would bring it back to 0 and the wait below would not block.
        lock.removeRequest();
        lock.addRequest();
        Thread worker = new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            lock.removeRequest();
        });
        long start = System.currentTimeMillis();
        worker.start();
        lock.waitRequestsFinished();
        // Checks against 150 ms rather than the full 200 ms, to leave room for timer granularity.
        assertTrue(System.currentTimeMillis() - start >= 150);

        // With one request still open, an added exception makes waitRequestsFinished throw it
        // instead of blocking for the request.
        lock.addRequest();
        lock.addException(new IOException("fehlgeschlagen"));
        try {
            lock.waitRequestsFinished();
            fail("error");
        } catch (IOException expected) {
        }
    }
}
