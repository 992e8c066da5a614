/*
 * Guards a Mule flow by checking the caller's access token against a federation policy before the
 * event moves on. In blocking flows the policy's accept method decides alone. In non-blocking
 * flows the token is first looked up in the policy's cache; on a miss or an expired entry it is
 * validated with an asynchronous HTTP call, whose callback caches the result and resumes the flow
 * on the client's thread. initialise builds the policy and its cache, so the setters must run
 * before it, and stop shuts down the policy's HTTP client.
 */
package com.garletia.module.federation;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.garletia.gateway.processor.AbstractNonBlockingFilteringMessageProcessor;
import com.garletia.httpclient.utils.GatewayHttpAsyncClient;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.log4j.Logger;
import org.mule.DefaultMuleEvent;
import org.mule.NonBlockingVoidMuleEvent;
import org.mule.OptimizedRequestContext;
import org.mule.api.MessagingException;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.registry.RegistrationException;
import org.mule.api.transport.ReplyToHandler;
import org.mule.util.AttributeEvaluator;

public abstract class AbstractFederationMessageProcessor extends AbstractNonBlockingFilteringMessageProcessor
{
    private final Logger LOGGER = Logger.getLogger(AbstractFederationMessageProcessor.class);
    private static final String CACHE_MAX_SIZE_DEFAULT = "100000";

    /**
     * Using an AttributeEvaluator, the configured tokenUrl can be any expression that contains
     * a reference to attributes in the Event or the Message.
     *
     * See Mule's expression-language.
     */
    protected AttributeEvaluator tokenUrl;

    /**
     * Using an AttributeEvaluator, the configured scopes can be any expression that contains
     * a reference to attributes in the Event or the Message.
     *
     * See Mule's expression-language.
     */
    protected AttributeEvaluator scopes;
    /**
     * When set, names the registry entry (with the subclass's cache suffix appended) that holds
     * the token cache, so processors configured with the same name share one cache.
     */
    protected String name;
    /**
     * Label used in trace messages and handed to the policy.
     */
    protected String policyName;

    protected FederationPolicy federationPolicy;

    @Override
    public void initialise() throws InitialisationException
    {
        super.initialise();
        MuleContext context = getMuleContext();
        // tokenUrl is dereferenced without a null check, so setTokenUrl must have run before
        // initialisation; scopes is optional.
        tokenUrl.initialize(context.getExpressionManager());
        if (scopes != null)
        {
            scopes.initialize(context.getExpressionManager());
        }
        this.federationPolicy = getFederationPolicy(context);
    }

    /**
     * Chooses a path by the flow's mode: a blocking event gets one synchronous accept decision,
     * while a non-blocking event goes through the cache and, when needed, the asynchronous
     * validation in processNonBlocking.
     */
    public MuleEvent process(MuleEvent event) throws MuleException
    {
        if (!isNonBlocking(event))
        {
            if (federationPolicy.accept(event.getMessage()))
            {
                return processNext(event);
            }
            else
            {
                return handleUnaccepted(event);
            }
        }

        String accessToken = federationPolicy.getAccessToken(event.getMessage());
        //accessToken will be null when the unauthorized response has been already generated
        if (accessToken == null)
        {
            return handleUnaccepted(event);
        }
        // A cached token may be present yet expired, so both checks below are needed before it is
        // trusted.
        ExpirableToken token = federationPolicy.retrieveToken(accessToken);
        if (token != null && !token.hasExpired())
        {
            if (LOGGER.isTraceEnabled())
            {
                LOGGER.trace(policyName + " validation data is already cached. Cached data is: " + token.getAccessToken());
            }
            if (federationPolicy.validate(token, event.getMessage()))
            {
                return processNext(event);
            }
            else
            {
                return handleUnaccepted(event);
            }
        }
        else
        {
            if (token != null)
            {
                if (LOGGER.isTraceEnabled())
                {
                    LOGGER.trace(policyName + " validation data has expired. Fetching new data from the remote endpoint.");
                }
            }
            // Covers both a cache miss and an expired entry; storeToken in the callback later
            // replaces the old entry.
            return processNonBlocking(accessToken, event);
        }
    }

    /**
     * Sends the validation request and returns NonBlockingVoidMuleEvent at once, freeing the
     * caller's thread; the callback then continues the flow and replies through the original
     * handler, or reports the error.
     */
    protected MuleEvent processNonBlocking(final String accessToken, final MuleEvent originalEvent) throws MuleException
    {
        HttpUriRequest request = federationPolicy.buildRequest(originalEvent.getMessage(), accessToken);
        final ReplyToHandler originalReplyToHandler = originalEvent.getReplyToHandler();
        // Wraps the event in a reply handler that forwards replies and exceptions to the original
        // handler, passing only the event on a normal reply.
        final MuleEvent event = new DefaultMuleEvent(originalEvent, new ReplyToHandler()
        {
            @Override
            public void processReplyTo(MuleEvent muleEvent, MuleMessage muleMessage, Object replyTo) throws MuleException
            {
                // only the event is passed on to the original handler
                originalReplyToHandler.processReplyTo(muleEvent, null, null);
            }

            @Override
            public void processExceptionReplyTo(MessagingException exception, Object replyTo)
            {
                originalReplyToHandler.processExceptionReplyTo(exception, replyTo);
            }
        });
        OptimizedRequestContext.unsafeSetEvent(event);
        federationPolicy.getClient().execute(request, new GatewayHttpAsyncClient.GatewayFutureCallback<HttpResponse>()
        {
            @Override
            public void completed(HttpResponse response) throws Exception {
                // The callback runs on the HTTP client's thread, so the event is reattached to
                // that thread before the message is touched.
                AbstractFederationMessageProcessor.this.resetMuleEventForNewThread(event);
                int statusCode = response.getStatusLine().getStatusCode();
                String tokenValidationResponse = IOUtils.toString(response.getEntity().getContent(), "UTF-8");
                // A 200 response can still describe an inactive token; it is then rewritten to the
                // policy's inactive status and invalid_token body, so it takes the same error path
                // as a rejected token.
                if (statusCode == HttpStatus.SC_OK && federationPolicy.isTokenInactive(tokenValidationResponse))
                {
                    statusCode = FederationPolicy.INACTIVE_TOKEN_STATUS_CODE;
                    tokenValidationResponse = FederationPolicy.INACTIVE_TOKEN_RESPONSE;
                }
                if (statusCode != HttpStatus.SC_OK)
                {
                    federationPolicy.handleProviderError(event.getMessage(), tokenValidationResponse, statusCode);
                    AbstractFederationMessageProcessor.this.getLogger().info("Token validation failed. Response Code: " + statusCode + ".");
                    AbstractFederationMessageProcessor.this.handleError(event, originalReplyToHandler);
                } else {
                    ExpirableToken token = federationPolicy.createExpirableToken(tokenValidationResponse);

                    // The token is cached before validate runs, so a token that fails validation
                    // stays cached and is later rejected on the cache path without a new request.
                    federationPolicy.storeToken(accessToken, token);
                    if (federationPolicy.validate(token, event.getMessage()))
                    {
                        MuleEvent result = AbstractFederationMessageProcessor.this.processNext(event);
                        // If the rest of the flow went non-blocking itself, it replies on its own;
                        // only a completed result is sent to the original handler here.
                        if (!NonBlockingVoidMuleEvent.getInstance().equals(result))
                        {
                            originalReplyToHandler.processReplyTo(result, null, null);
                        }
                    } else {
                        AbstractFederationMessageProcessor.this.handleError(event, originalReplyToHandler);
                    }
                }
            }

            @Override
            public void failed(Exception e)
            {
                AbstractFederationMessageProcessor.this.resetMuleEventForNewThread(event);
                // Transport failures are reported as status 500, with the exception's message as
                // the error payload.
                federationPolicy.handleProviderError(event.getMessage(), e.getMessage(), HttpStatus.SC_INTERNAL_SERVER_ERROR);
                AbstractFederationMessageProcessor.this.handleError(event, originalReplyToHandler);
            }
        });
        return NonBlockingVoidMuleEvent.getInstance();
    }


    private FederationPolicy getFederationPolicy(MuleContext context)
    {
        // The maximum entry count comes from the system property named by the subclass and
        // defaults to 100000; a non-numeric value makes parseInt throw, and initialisation fails.
        Cache<String, ExpirableToken> cache = CacheBuilder.newBuilder().maximumSize(Integer.parseInt(System.getProperty(getCacheMaxSizeProperyName(), CACHE_MAX_SIZE_DEFAULT))).build();
        if (name != null)
        {
            // An existing cache under name plus suffix is reused; otherwise the new cache is
            // registered so that later processors with the same name find it.
            Cache<String, ExpirableToken> registeredCache = context.getRegistry().lookupObject(name + getCacheSuffix());
            if (registeredCache != null)
            {
                cache = registeredCache;
            }
            else
            {
                try
                {
                    context.getRegistry().registerObject(name + getCacheSuffix(), cache);
                }
                catch (RegistrationException e)
                {
                    // A failed registration is only logged; this processor still uses its own
                    // unshared cache.
                    LOGGER.warn("Could not register Cache for FederateFilter with name: " + name);
                }
            }
        }

        FederationPolicy policy = buildFederationPolicy(cache);
        policy.initialize(muleContext);
        policy.setPolicyName(policyName);
        return policy;
    }

    @Override
    public void stop() throws MuleException
    {

        LOGGER.info("SHUTTING DOWN FEDERATED IDENTITY PROCESSOR");

        federationPolicy.getClient().shutdown();
        super.stop();
    }

    /**
     * Subclasses supply the concrete policy built around the chosen cache, the registry key
     * suffix, the system property name for the cache size and the logger used in the callback.
     */
    protected abstract FederationPolicy buildFederationPolicy(Cache cache);
    protected abstract String getCacheSuffix();
    protected abstract String getCacheMaxSizeProperyName();
    protected abstract Logger getLogger();

    /**
     * Wraps the configured string as an expression, which initialise then prepares against the
     * expression manager.
     */
    public void setTokenUrl(String tokenUrl)
    {
        this.tokenUrl = new AttributeEvaluator(tokenUrl);
    }

    public void setScopes(String scopes)
    {
        this.scopes = new AttributeEvaluator(scopes);
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setPolicyName(String policyName)
    {
        this.policyName = policyName;
    }

    public FederationPolicy getFederationPolicy()
    {
        return federationPolicy;
    }
}
