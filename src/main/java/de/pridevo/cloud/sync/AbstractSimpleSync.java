package de.pridevo.cloud.sync;

/**
 * Sync without counters or a force flag. The lock is stored before onPerformSync runs.
 */
public abstract class AbstractSimpleSync extends AbstractSync {

    public void sync(SyncLock syncLock) throws Exception {
        this.syncLock = syncLock;
        onPerformSync();
    }

    public abstract void onPerformSync() throws Exception;


}
