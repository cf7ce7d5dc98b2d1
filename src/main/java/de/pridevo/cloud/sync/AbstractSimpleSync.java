package de.pridevo.cloud.sync;

/**
 * Sync without counters or a force flag. The lock is stored before onPerformeSync runs.
 */
public abstract class AbstractSimpleSync extends AbstractSync {

    public void sync(SyncLock syncLock) throws Exception {
        this.syncLock = syncLock;
        onPerformeSync();
    }

    public abstract void onPerformeSync() throws Exception;


}
