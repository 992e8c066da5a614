/*
 * Adapts the shared federation message processor to OpenAM by overriding its hooks. It builds an
 * OpenAMPolicy from the inherited token URL and scopes plus the given cache, and returns fixed
 * values for the cache name suffix, the cache size property key and the logger.
 */
package com.garletia.module.openam;

import com.google.common.cache.Cache;
import com.garletia.module.federation.AbstractFederationMessageProcessor;
import com.garletia.module.federation.FederationPolicy;

import org.apache.log4j.Logger;
import org.mule.api.lifecycle.InitialisationException;

public class OpenAMMessageProcessor extends AbstractFederationMessageProcessor
{
    private static final Logger LOGGER = Logger.getLogger(OpenAMMessageProcessor.class);
    /**
     * Key returned by getCacheMaxSizeProperyName; changing it changes which property sets the
     * cache limit.
     */
    private static final String CACHE_MAX_SIZE_PROPERY_NAME = "anypoint.platform.open_am_cache_max_size";
    public static final String CACHE_SUFFIX = "-openamCache";

    public void initialise() throws InitialisationException
    {
        super.initialise();
    }

    protected FederationPolicy buildFederationPolicy(Cache cache)
    {
        return new OpenAMPolicy(tokenUrl, scopes, cache);
    }

    protected String getCacheSuffix()
    {
        return CACHE_SUFFIX;
    }

    protected String getCacheMaxSizeProperyName()
    {
        return CACHE_MAX_SIZE_PROPERY_NAME;
    }

    protected Logger getLogger() {
        return LOGGER;
    }

}
