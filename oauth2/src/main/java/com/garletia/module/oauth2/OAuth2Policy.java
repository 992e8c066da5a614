/*
 * Adapts the federation policy to OAuth2. It leaves the expires_in header out, and after the
 * parent's error handling it adds a Bearer WWW-Authenticate challenge. Provider errors take the
 * same path.
 */
package com.garletia.module.oauth2;

import com.google.common.cache.Cache;
import com.garletia.module.federation.FederationPolicy;

import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.api.MuleMessage;
import org.mule.util.AttributeEvaluator;

public class OAuth2Policy extends FederationPolicy {
    private static final Logger LOGGER = LogManager.getLogger(OAuth2Policy.class);
    /**
     * Shared by all instances and filled once by the static block below.
     */
    private static final Set<String> HEADERS_TO_SKIP = new HashSet<String>();
    private static final String WWW_AUTHENTICATE_HEADER_VALUE = "Bearer realm=\"OAuth2 Client Realm\"";

    static {
        HEADERS_TO_SKIP.add("expires_in");
    }

    public OAuth2Policy(AttributeEvaluator tokenUrl, AttributeEvaluator scopes, Cache cache) {
        super(tokenUrl, scopes, cache);
    }

    protected Logger getLogger() {
        return LOGGER;
    }

    protected Set<String> getHeadersToSkip() {
        return HEADERS_TO_SKIP;
    }

    @Override
    protected void handleError(MuleMessage muleMessage, String errorPayload, int status) {
        super.handleError(muleMessage, errorPayload, status);
        // Set after the parent's handling has run, so this challenge is the value the message
        // leaves with.
        muleMessage.setOutboundProperty("WWW-Authenticate", WWW_AUTHENTICATE_HEADER_VALUE);
    }

    protected void handleProviderError(MuleMessage muleMessage, String errorPayload, int status) {
        // Routing through handleError means provider failures also carry the WWW-Authenticate
        // challenge.
        handleError(muleMessage, errorPayload, status);
    }
}
