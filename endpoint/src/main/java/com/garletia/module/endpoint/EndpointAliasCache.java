/*
 * Memoizes alias lookups per URI string. The class is its own Guava CacheLoader, so a miss in get
 * calls load, which asks the wrapped discoverer and stores its aliases as a list.
 */
package com.garletia.module.endpoint;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Wraps an EndpointAliasDiscoverer in order to cache the alias discovery by a certain URL.
 */
public class EndpointAliasCache extends CacheLoader<String, List<String>>
{
    private EndpointAliasDiscoverer discoverer;
    private LoadingCache<String, List<String>> cache;

    public EndpointAliasCache(EndpointAliasDiscoverer discoverer, long duration, TimeUnit timeUnit)
    {
        // At most 2048 URIs are kept, and each entry is reloaded once the given duration has
        // passed since it was written.
        cache = CacheBuilder.newBuilder().maximumSize(2048).expireAfterWrite(duration, timeUnit).build(this);
        this.discoverer = discoverer;
    }

    public List<String> get(String key) throws ExecutionException
    {
        // This call throws ExecutionException whenever load throws for the key.
        return cache.get(key);
    }

    @Override
    public List<String> load(String key) throws Exception
    {
        return new ArrayList<String>(discoverer.getAliasesFor(key));
    }

    public EndpointAliasDiscoverer getEndpointAliasDiscoverer(){return discoverer;}
}
