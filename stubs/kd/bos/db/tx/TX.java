package kd.bos.db.tx;

import kd.bos.servicehelper.EntityStore;

/**
 * Platform stand-in: a transaction over the in-memory store.
 */
public class TX {

    public static TXHandle required() {
        return new TXHandle(EntityStore.snapshot());
    }
}
