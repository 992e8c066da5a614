/*
 * Validates bearer access tokens against a remote token endpoint and caches the parsed results per
 * token string in a Guava cache. initialize must run first, because it builds the asynchronous
 * HTTP client that fetchToken and callers of getClient use. fetchToken is the blocking path: it
 * consults the cache, loads through the client on a miss, and turns every failure into null plus
 * two invocation properties on the message that hold the error body and status. The cache
 * accessors let callers drive the same cache themselves, and subclasses can override the error
 * hook, token creation and the inactive check.
 */
package com.garletia.module.federation;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.cache.Cache;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.garletia.gateway.UnauthorizedException;
import com.garletia.httpclient.AsyncTraceInterceptor;
import com.garletia.httpclient.RestClientException;
import com.garletia.httpclient.utils.GatewayHttpAsyncClient;
import com.garletia.httpclient.utils.HttpAsyncClientBuilder;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.api.MuleContext;
import org.mule.api.MuleMessage;
import org.mule.util.AttributeEvaluator;

public abstract class AbstractFederationPolicy
{
    private static final Logger LOGGER = LogManager.getLogger(AbstractFederationPolicy.class);

    /**
     * Invocation property names under which handleError leaves the error body and HTTP status for
     * later steps of the flow.
     */
    public static final String ERROR_PAYLOAD_PROPERTY_NAME = "_agwError";
    public static final String ERROR_STATUS_PROPERTY_NAME = "_agwStatus";

    protected static final String EXTERNAL_AUTHENTICATION_PROVIDER_ENABLE_PROXY_SETTINGS = "anypoint.platform.external_authentication_provider_enable_proxy_settings";

    public static final String DEFAULT_POLICY_NAME = "Federation Access Token Enforcement";
    protected static final String ACTIVE_ATTRIBUTE = "active";

    /**
     * A 200 response whose active flag is false is rewritten to this 401 status and invalid_token
     * body.
     */
    protected static final int INACTIVE_TOKEN_STATUS_CODE = HttpStatus.SC_UNAUTHORIZED;
    protected static final String INACTIVE_TOKEN_RESPONSE = "{ \"error\": \"invalid_token\" }";

    protected final AttributeEvaluator tokenUrl;
    protected final Cache<String, ExpirableToken> cache;
    /**
     * Null until initialize runs.
     */
    protected GatewayHttpAsyncClient client;
    protected String policyName = DEFAULT_POLICY_NAME;

    public AbstractFederationPolicy(AttributeEvaluator tokenUrl, Cache<String, ExpirableToken> cache)
    {
        this.tokenUrl = tokenUrl;
        this.cache = cache;
    }

    public void initialize(MuleContext context)
    {
        // Response caching is disabled, so each load really reaches the endpoint; one trace
        // interceptor is attached for both requests and responses.
        HttpAsyncClientBuilder builder = new HttpAsyncClientBuilder().disableCache();
        AsyncTraceInterceptor traceInterceptor = new AsyncTraceInterceptor(LOGGER, context.getExecutionClassLoader());
        builder.addRequestInterceptors(new HttpRequestInterceptor[]{traceInterceptor});
        builder.addResponseInterceptors(new HttpResponseInterceptor[]{traceInterceptor});
        // A proxy is used only when the enabling property is true and the host property is
        // non-blank; the port defaults to 80, a non-numeric port makes parseInt throw, and blank
        // credentials become null.
        if (isProxyEnabled())
        {
            String proxyHost = StringUtils.trimToNull(System.getProperty("anypoint.platform.proxy_host"));
            Integer proxyPort = Integer.parseInt(System.getProperty("anypoint.platform.proxy_port", "80"));
            String proxyUsername = StringUtils.trimToNull(System.getProperty("anypoint.platform.proxy_username"));
            String proxyPassword = StringUtils.trimToNull(System.getProperty("anypoint.platform.proxy_password"));
            if (proxyHost != null)
            {
                builder.proxy(proxyHost, proxyPort, proxyUsername, proxyPassword);
            }
        }
        client = builder.build();
    }

    /**
     * Returns an unexpired token, from the cache or freshly loaded. On failure it returns null,
     * and the error properties are set on the message.
     */
    protected ExpirableToken fetchToken(final String accessToken, final MuleMessage muleMessage)
    {
        try
        {
            // Building the request first means a bad token URL fails here as a
            // RestClientException, caught by its own catch below, before the cache is touched.
            final HttpUriRequest request = buildRequest(muleMessage, accessToken);
            // Loader used by cache.get: it runs the request on the async client and blocks on the
            // future, so the calling thread waits for the response.
            Callable<ExpirableToken> valueLoader = new Callable<ExpirableToken>()
            {
                @Override
                public ExpirableToken call() throws Exception
                {
                    Future<ExpirableToken> expirableTokenFuture = client.execute(request, new GatewayHttpAsyncClient.ResponseTransformer<ExpirableToken>()
                    {
                        @Override
                        public ExpirableToken transform(HttpResponse response)
                        {
                            try
                            {
                                String tokenValidationResponse = IOUtils.toString(response.getEntity().getContent(), "UTF-8");
                                int status = response.getStatusLine().getStatusCode();

                                if (status == HttpStatus.SC_OK && isTokenInactive(tokenValidationResponse))
                                {
                                    status = INACTIVE_TOKEN_STATUS_CODE;
                                    tokenValidationResponse = INACTIVE_TOKEN_RESPONSE;
                                }
                                if(status != HttpStatus.SC_OK)
                                {
                                    // transform declares no checked exceptions, so
                                    // RestClientException is unchecked; thrown from the loader,
                                    // Guava wraps it in UncheckedExecutionException, which is
                                    // handled below.
                                    throw new RestClientException("Token validation failed",  status, tokenValidationResponse);
                                }
                                else
                                {
                                    return  createExpirableToken(tokenValidationResponse);
                                }
                            }
                            catch(IOException e)
                            {
                                // A failed read or parse of the body becomes a 500 with no error
                                // payload.
                                throw new RestClientException("Token validation failed", HttpStatus.SC_INTERNAL_SERVER_ERROR);
                            }
                        }
                    });

                    try
                    {
                        return expirableTokenFuture.get();
                    } catch (ExecutionException ee)
                    {
                        // Unwraps the future's failure so the cache sees the transform's own
                        // exception rather than an ExecutionException.
                        throw (Exception) ee.getCause();
                    }
                }
            };

            ExpirableToken token = cache.getIfPresent(accessToken);
            if (token != null && !token.hasExpired())
            {
                if (LOGGER.isTraceEnabled())
                {
                    LOGGER.trace(policyName + " validation data is already cached. Cached data is: " + token.getAccessToken());
                }
            }
            else
            {
                // cache.get loads only when no entry exists, and Guava lets one thread load a key
                // while others asking for it wait.
                token = cache.get(accessToken, valueLoader);
                // If getIfPresent found an expired entry, cache.get returns that same entry
                // without loading, so it is dropped and loaded once more.
                if (token.hasExpired())
                {
                    if (LOGGER.isTraceEnabled())
                    {
                        LOGGER.trace(policyName + " validation data has expired. Fetching new data from the remote endpoint.");
                    }
                    cache.invalidate(accessToken);
                    token = cache.get(accessToken, valueLoader);
                }

            }
            return token;
        }
        catch(ExecutionException ee)
        {
            // Guava wraps checked exceptions from the loader, such as an HTTP client failure or an
            // interruption, in ExecutionException.
            getLogger().warn("An unexpected error occurred parsing the response. Reason: " + ee.getCause().getMessage());
            handleProviderError(muleMessage, "An error occurred trying to validate token.", HttpStatus.SC_INTERNAL_SERVER_ERROR);
            return null;
        }
        catch(RestClientException e)
        {
            getLogger().info(e.getMessage());
            handleProviderError(muleMessage, "An error occurred trying to validate token.", e.getStatus());
            return null;
        }
        catch(UncheckedExecutionException uee)
        {
            // Unchecked loader failures arrive here: a RestClientException keeps the endpoint's
            // body and status, and anything else is reported as 500.
            if(uee.getCause() instanceof RestClientException)
            {
                RestClientException rce = (RestClientException) uee.getCause();
                handleProviderError(muleMessage, rce.getErrorPayload(), rce.getStatus());
                getLogger().info("Token validation failed. Response Code: " + rce.getStatus() + ".");
            }
            else
            {
                getLogger().warn("An unexpected error occurred validating the token. Reason: " + uee.getCause());
                handleProviderError(muleMessage, "An error occurred trying to validate token.", HttpStatus.SC_INTERNAL_SERVER_ERROR);
            }
            return null;
        }
    }

    protected boolean isTokenInactive(String tokenValidationResponse) throws IOException
    {
        ObjectMapper objectMapper = new ObjectMapper();
        JsonNode root = objectMapper.readTree(tokenValidationResponse);
        // Only a present, non-true active value counts as inactive; a missing field means active.
        // Jackson's booleanValue is false for non-boolean nodes, so {"active":"true"} is treated
        // as inactive, and a body that is not JSON throws IOException.
        return root.has(ACTIVE_ATTRIBUTE) && !root.get(ACTIVE_ATTRIBUTE).booleanValue();
    }

    protected String getAccessToken(MuleMessage muleMessage)
    {
        try
        {
            return FederationUtils.getAccessTokenFromMessage(muleMessage);
        }
        catch(UnauthorizedException ue)
        {
            // Returning null tells the processor that the error properties are already set on the
            // message.
            handleError(muleMessage, ue.getMessage(), ue.getStatusCode());
            return null;
        }
    }

    public ExpirableToken retrieveToken(String accessToken)
    {
        // Returns the entry as stored, possibly expired; callers check hasExpired themselves.
        return cache.getIfPresent(accessToken);
    }

    public void storeToken(String accessToken, ExpirableToken token)
    {
        cache.put(accessToken, token);
    }

    public void removeToken(String accessToken)
    {
        cache.invalidate(accessToken);
    }

    protected HttpUriRequest buildRequest(MuleMessage muleMessage, String accessToken) throws RestClientException
    {
        try
        {
            // The token URL expression is resolved against each message, String.valueOf turns a
            // null result into the text null, and the token is sent as the access_token query
            // parameter.
            return new HttpGet(new URIBuilder( String.valueOf(tokenUrl.resolveValue(muleMessage)))
                    .addParameter("access_token", accessToken).build());
        }
        catch(URISyntaxException e)
        {
            throw new RestClientException("An unexpected error occurred generating the token validation request. Reason: " + e.getMessage(), HttpStatus.SC_INTERNAL_SERVER_ERROR);
        }
    }

    protected Logger getLogger()
    {
        return LOGGER;
    }

    protected void handleError(MuleMessage muleMessage, String errorPayload, int status)
    {
        muleMessage.setInvocationProperty(ERROR_PAYLOAD_PROPERTY_NAME, errorPayload);
        muleMessage.setInvocationProperty(ERROR_STATUS_PROPERTY_NAME, status);
    }

    /**
     * Hook for provider failures; by default they are recorded like any other error.
     */
    protected void handleProviderError(MuleMessage muleMessage, String errorPayload, int status)
    {
        handleError(muleMessage, errorPayload, status);
    }

    protected boolean isProxyEnabled()
    {
        String enableProxy =  System.getProperty(AbstractFederationPolicy.EXTERNAL_AUTHENTICATION_PROVIDER_ENABLE_PROXY_SETTINGS);
        // Boolean.valueOf is true only for true in any letter case, so any other value leaves the
        // proxy off.
        return enableProxy != null && Boolean.valueOf(enableProxy);
    }

    public GatewayHttpAsyncClient getClient()
    {
        return client;
    }

    protected void setPolicyName(String policyName)
    {
        // A null name keeps the current one, which starts as DEFAULT_POLICY_NAME.
        if (policyName != null)
        {
            this.policyName = policyName;
        }
    }

    public ExpirableToken createExpirableToken(String tokenValidationResponse) throws IOException
    {
        // Uses the default expires_in field, read as seconds from now.
        return ExpirableToken.create(tokenValidationResponse);
    }
}
