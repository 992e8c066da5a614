/*
 * Copies changes in a Hazelcast map of API keys to policy responses into the local file cache:
 * added and updated entries are written through PolicyCache, and removed entries delete the file.
 * An event is applied only in client mode or when the member that made the change is not the local
 * one, so in member mode locally made changes are skipped.
 */
package com.garletia.module.client.cache;

import com.hazelcast.core.EntryEvent;
import com.hazelcast.map.listener.EntryAddedListener;
import com.hazelcast.map.listener.EntryRemovedListener;
import com.hazelcast.map.listener.EntryUpdatedListener;
import com.garletia.module.autodiscovery.utils.ApiKey;
import com.garletia.module.client.model.PolicyDefinitionsResponse;

import org.apache.log4j.Logger;

public class PolicyCacheMapEntryListener
        implements EntryAddedListener<ApiKey, PolicyDefinitionsResponse>,
        EntryUpdatedListener<ApiKey, PolicyDefinitionsResponse>,
        EntryRemovedListener<ApiKey, PolicyDefinitionsResponse>
{
    private static final Logger LOGGER = Logger.getLogger(PolicyCacheMapEntryListener.class);

    private boolean clusterIsClientMode;
    private PolicyCache policyCache;

    public PolicyCacheMapEntryListener(boolean clusterIsClientMode)
    {
        this.clusterIsClientMode = clusterIsClientMode;
        // Each listener owns its own PolicyCache, so the enabled setting is read from the system
        // property when the listener is built.
        policyCache = new PolicyCache();
    }

    @Override
    public void entryAdded(EntryEvent<ApiKey, PolicyDefinitionsResponse> event)
    {
        if (clusterIsClientMode || !event.getMember().localMember())
        {
            LOGGER.debug("Adding policy cache file for api " + event.getKey());
            policyCache.cachePoliciesResponse(event.getValue(), event.getKey());
        }
    }

    @Override
    public void entryUpdated(EntryEvent<ApiKey, PolicyDefinitionsResponse> event)
    {
        if (clusterIsClientMode || !event.getMember().localMember())
        {
            LOGGER.debug("Updating policy cache file for api " + event.getKey());
            // An update goes through the same write as an addition and overwrites the existing
            // file.
            policyCache.cachePoliciesResponse(event.getValue(), event.getKey());
        }
    }

    @Override
    public void entryRemoved(EntryEvent<ApiKey, PolicyDefinitionsResponse> event)
    {
        if (clusterIsClientMode || !event.getMember().localMember())
        {
            LOGGER.debug("Removing policy cache file for api " + event.getKey());
            policyCache.removeCachedPoliciesResponse(event.getKey());
        }
    }

}
