/*
 * Stores and reads schema-result JSON text in the platform's distributed cache region named idi.
 */
package kd.data.idi.engine;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 方案结果缓存：按单据实体与单据 id 存放在平台分布式缓存中。
 */
public class CacheManager {
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("idi", new DistributeCacheHAPolicy(true, true));

    /**
     * The key joins entity type and bill id with an underscore, so type a and id 42 give a_42. put
     * must build the key the same way.
     */
    public static String get(String entityType, String billId) {
        return (String) cache.get(entityType + "_" + billId);
    }

    public static void put(String entityType, String billId, String json) {
        cache.put(entityType + "_" + billId, json);
    }
}
