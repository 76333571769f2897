package kd.bos.db.tx;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.EntityStore;

/**
 * Platform stand-in: an open transaction; closing it after markRollback puts the store back as it
 * was when the transaction began.
 */
public class TXHandle {
    private final Map<String, TreeMap<Long, DynamicObject>> snapshot;
    private boolean rollback;

    TXHandle(Map<String, TreeMap<Long, DynamicObject>> snapshot) {
        this.snapshot = snapshot;
    }

    public void markRollback() {
        rollback = true;
    }

    public void close() {
        if (rollback) {
            EntityStore.restore(snapshot);
        }
    }
}
