package com.garletia.module.client.cache;

import com.garletia.module.autodiscovery.utils.ApiKey;
import com.garletia.module.client.model.PolicyDefinitionsResponse;

/**
 * PolicyCache calls this after a cache file is written, and after a removal, even when no file was
 * deleted.
 */
public interface PolicyCacheEventListener
{

    /**
     * Event sent when a cache entry was added to the policy cache
     *
     * @param entryValue the {@link PolicyDefinitionsResponse} added to the cache
     * @param key        The {@link ApiKey} for which the policy cache entry is added
     */
    void entryAdded(PolicyDefinitionsResponse entryValue, ApiKey key);

    /**
     * Event sent when a cache entry was removed from the policy cache
     *
     * @param key The {@link ApiKey} for which the policy cache entry is removed
     */
    void entryRemoved(ApiKey key);
}
