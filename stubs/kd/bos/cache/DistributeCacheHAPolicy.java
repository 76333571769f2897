package kd.bos.cache;

/**
 * Platform stand-in: the availability policy of a distributed cache; the in-memory cache ignores it.
 */
public class DistributeCacheHAPolicy {
    private final boolean autoFailover;
    private final boolean retryOnFailure;

    public DistributeCacheHAPolicy(boolean autoFailover, boolean retryOnFailure) {
        this.autoFailover = autoFailover;
        this.retryOnFailure = retryOnFailure;
    }
}
