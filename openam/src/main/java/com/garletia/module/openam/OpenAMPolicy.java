/*
 * Adds OpenAM behaviour to the shared federation policy. It supplies a fixed set of names to skip:
 * the inherited scope attribute and expires_in. On every error it adds a Bearer WWW-Authenticate
 * challenge, and it turns provider errors 400 and 404 into 401 before they take that same error
 * path.
 */
package com.garletia.module.openam;

import com.google.common.cache.Cache;
import com.garletia.module.federation.FederationPolicy;

import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.api.MuleMessage;
import org.mule.util.AttributeEvaluator;

public class OpenAMPolicy extends FederationPolicy
{

    private static final Logger LOGGER = LogManager.getLogger(OpenAMPolicy.class);
    /**
     * Filled once in the static block and shared by every instance; getHeadersToSkip hands out
     * this same set each time.
     */
    private static final Set<String> HEADERS_TO_SKIP = new HashSet<String>();
    private static final String WWW_AUTHENTICATE_HEADER_VALUE = "Bearer realm=\"OpenAM Client Realm\"";

    static
    {
        HEADERS_TO_SKIP.add(SCOPE_ATTRIBUTE);
        HEADERS_TO_SKIP.add("expires_in");

    }

    public OpenAMPolicy(AttributeEvaluator tokenUrl, AttributeEvaluator scopes, Cache cache) {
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

        // Add WWW-Authenticate header
        muleMessage.setOutboundProperty("WWW-Authenticate", WWW_AUTHENTICATE_HEADER_VALUE);
    }

    /**
     * Maps provider error codes 400 and 404 to 401; any other status is passed on unchanged.
     */
    protected void handleProviderError(MuleMessage muleMessage, String errorPayload, int status) {
        // 400 or 404 --> 401
        if(status == 400 || status == 404) {
            status = 401;
        }

        // Goes through the overridden handleError, so a 404 from the provider leaves as a 401 that
        // carries the WWW-Authenticate challenge.
        handleError(muleMessage,errorPayload,status);
    }
}
