/*
 * Supplies the OAuth2 pieces that the generic federation message processor asks for: a policy
 * built from the inherited token URL, scopes and cache, the cache name suffix, the system property
 * key for the cache's maximum size, and a logger.
 */
package com.garletia.module.oauth2;

import com.google.common.cache.Cache;
import com.garletia.module.federation.AbstractFederationMessageProcessor;
import com.garletia.module.federation.FederationPolicy;

import org.apache.log4j.Logger;

public class OAuth2MessageProcessor extends AbstractFederationMessageProcessor {
    private static final Logger LOGGER = Logger.getLogger(OAuth2MessageProcessor.class);
    private static final String CACHE_MAX_SIZE_PROPERY_NAME = "anypoint.platform.oauth2_cache_max_size";
    public static final String CACHE_SUFFIX = "-oauth2Cache";

    /**
     * Each call wraps the given cache in a new policy.
     */
    protected FederationPolicy buildFederationPolicy(Cache cache) {
        return new OAuth2Policy(tokenUrl, scopes, cache);
    }

    protected String getCacheSuffix() {
        return CACHE_SUFFIX;
    }

    protected String getCacheMaxSizeProperyName() {
        return CACHE_MAX_SIZE_PROPERY_NAME;
    }

    protected Logger getLogger() {
        return LOGGER;
    }
}
