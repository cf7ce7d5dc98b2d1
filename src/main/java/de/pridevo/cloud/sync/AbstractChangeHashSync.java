package de.pridevo.cloud.sync;

import de.pridevo.cloudcontract.CloudContract;

/**
 * Base for syncs that report per-run counts through a SyncCounter.
 */
public abstract class AbstractChangeHashSync extends AbstractSync {

    protected CloudContract.SyncCounter syncCounter;

    public void sync(SyncLock syncLock, boolean forceSync) throws Exception {
        // Each run starts from zero counts. The lock is set before onPerformSync so request
        // callbacks can reach both.
        syncCounter = new CloudContract.SyncCounter();
        this.syncLock = syncLock;

        onPerformSync(forceSync);
    }

    public CloudContract.SyncCounter getSyncCounter() {
        // numEntries is computed on read as the sum of the three counts, e.g. 2 inserts + 1 update
        // + 0 deletes = 3. numNew is not part of it.
        syncCounter.numEntries = syncCounter.numInserts + syncCounter.numUpdates + syncCounter.numDeletes;
        return syncCounter;
    }

    public abstract void onPerformSync(boolean forceSync) throws Exception;

    public abstract String getSummaryName();

    public abstract String getSyncBroadcastExtraName();

    protected abstract boolean isLocalChange() throws Exception;
}
