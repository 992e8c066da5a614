/*
 * Sets up a Mule message processor that validates bearer tokens against a PingFederate endpoint
 * through a PingFederatePolicy. The setters wrap the client id and secret as attribute evaluators,
 * and initialise binds them to the expression manager. The overridden hooks give the parent class
 * the policy, cache suffix, cache-size property name and logger.
 */
package com.garletia.module.pingfederate;

import com.google.common.cache.Cache;
import com.garletia.module.federation.AbstractFederationMessageProcessor;
import com.garletia.module.federation.FederationPolicy;

import org.apache.log4j.Logger;
import org.mule.api.MuleContext;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.util.AttributeEvaluator;

public class PingFederateMessageProcessor extends AbstractFederationMessageProcessor
{

    private static final Logger LOGGER = Logger.getLogger(PingFederateMessageProcessor.class);

    /**
     * Invocation property names that PingFederatePolicy writes: the token's field map, and the
     * error payload and status.
     */
    public static final String PF_DEPRECATED_USER_PROPERTY_NAME = "_pingFederateUser";
    public static final String PF_DEPRECATED_ERROR_PAYLOAD_PROPERTY_NAME = "_pingFederateError";
    public static final String PF_DEPRECATED_ERROR_STATUS_PROPERTY_NAME = "_pingFederateStatus";

    private static final String CACHE_MAX_SIZE_PROPERY_NAME = "anypoint.platform.ping_federate_cache_max_size";

    public static final String PF_CACHE_SUFFIX = "-pfCache";

    private AttributeEvaluator clientId;
    private AttributeEvaluator clientSecret;

    @Override
    public void initialise() throws InitialisationException
    {
        // The evaluators exist only after setClientId and setClientSecret have run, so both
        // setters must be called before this. They are bound before super.initialise() runs.
        MuleContext context = this.getMuleContext();
        clientId.initialize(context.getExpressionManager());
        clientSecret.initialize(context.getExpressionManager());

        super.initialise();
    }

    @Override
    protected FederationPolicy buildFederationPolicy(Cache cache)
    {
        // tokenUrl and scopes are inherited fields, and the cache is passed to the policy as
        // received.
        return new PingFederatePolicy(tokenUrl, clientId, clientSecret, scopes, cache);
    }

    @Override
    protected String getCacheSuffix()
    {
        return PF_CACHE_SUFFIX;
    }

    @Override
    protected String getCacheMaxSizeProperyName()
    {
        return CACHE_MAX_SIZE_PROPERY_NAME;
    }

    @Override
    protected Logger getLogger()
    {
        return LOGGER;
    }

    public void setClientId(String clientId)
    {
        // The value may be a literal or an expression, and it is resolved per message only after
        // initialise has bound it.
        this.clientId = new AttributeEvaluator(clientId);
    }

    public void setClientSecret(String clientSecret)
    {
        this.clientSecret = new AttributeEvaluator(clientSecret);
    }
}
