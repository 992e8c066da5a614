/*
 * Validates an incoming bearer token by POSTing it to the PingFederate token endpoint with the
 * validate_bearer grant, then maps the JSON answer onto the Mule message. buildRequest creates the
 * form request. processJsonResponse flattens the returned access-token object into a string map
 * and records the client id. setOutboundProperties copies that map into response headers under two
 * prefixes. Provider failures go through handleProviderError, which turns 400 into 401, and then
 * through handleError, which adds a WWW-Authenticate challenge and the legacy error properties.
 */
package com.garletia.module.pingfederate;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.cache.Cache;
import com.garletia.httpclient.RestClientException;
import com.garletia.module.federation.ExpirableToken;
import com.garletia.module.federation.FederationPolicy;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.api.MuleMessage;
import org.mule.util.AttributeEvaluator;

public class PingFederatePolicy extends FederationPolicy
{

    private static final Logger LOGGER = LogManager.getLogger(PingFederatePolicy.class);

    private static final String VALIDATE_BEARER_GRANT_TYPE = "urn:pingidentity.com:oauth2:grant_type:validate_bearer";

    /**
     * Read in isProxyEnabled. Boolean.getBoolean treats only the value true, in any letter case,
     * as enabled.
     */
    private static final String ENABLE_PROXY_SETTINGS_PROPERTY_NAME = "anypoint.platform.ping_federate_enable_proxy_settings";

    private static final String CLIENT_ID_ATTRIBUTE = "client_id";
    private static final String PING_FEDERATE_PROPERTY_PREFIX = "X-PingFederate-";

    private static final String WWW_AUTHENTICATE_HEADER_VALUE = "Bearer realm=\"Ping Federate Client Realm\"";

    /**
     * Both are resolved against each message, so the credentials can come from expressions.
     */
    private final AttributeEvaluator clientId;
    private final AttributeEvaluator clientSecret;

    public PingFederatePolicy(AttributeEvaluator tokenUrl, AttributeEvaluator clientId, AttributeEvaluator clientSecret, AttributeEvaluator scopes, Cache<String, ExpirableToken> cache)
    {
        super(tokenUrl, scopes, cache);
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    @Override
    protected HttpUriRequest buildRequest(MuleMessage muleMessage, String accessToken) throws RestClientException
    {
        try
        {
            List<NameValuePair> form = new ArrayList<>();
            // The client credentials and the token travel in the form body, encoded as UTF-8 form
            // data, not in an Authorization header.
            form.add(new BasicNameValuePair("grant_type", VALIDATE_BEARER_GRANT_TYPE));
            form.add(new BasicNameValuePair("client_id", String.valueOf(clientId.resolveValue(muleMessage))));
            form.add(new BasicNameValuePair("client_secret", String.valueOf(clientSecret.resolveValue(muleMessage))));
            form.add(new BasicNameValuePair("token", accessToken));

            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(form, "UTF-8");
            // The endpoint URL is resolved per message as well.
            HttpPost post = new HttpPost(UriBuilder.fromUri(String.valueOf(tokenUrl.resolveValue(muleMessage))).build());
            post.setEntity(entity);

            return post;
        }
        catch (UnsupportedEncodingException e)
        {
            // The only checked failure here is the charset lookup, and it is rethrown as a
            // RestClientException with status 500.
            throw new RestClientException("An unexpected error occurred generating the token validation request. Reason: " + e.getCause().getMessage(), 500);
        }
    }

    @Override
    protected void handleError(MuleMessage muleMessage, String errorPayload, int status)
    {
        // The parent's handling runs first, and the challenge header and the two legacy invocation
        // properties are added after it.
        super.handleError(muleMessage, errorPayload, status);
        muleMessage.setOutboundProperty("WWW-Authenticate", WWW_AUTHENTICATE_HEADER_VALUE);
        muleMessage.setInvocationProperty(PingFederateMessageProcessor.PF_DEPRECATED_ERROR_PAYLOAD_PROPERTY_NAME, errorPayload);
        muleMessage.setInvocationProperty(PingFederateMessageProcessor.PF_DEPRECATED_ERROR_STATUS_PROPERTY_NAME, status);
    }

    @Override
    protected void handleProviderError(MuleMessage muleMessage, String errorPayload, int status)
    {
        // A bad request from the provider means the token was rejected
        if (status == 400)
        {
            // A 400 reaches handleError as 401, while any other status, such as 500, passes
            // through unchanged.
            status = 401;
        }
        // This calls this class's own handleError, so provider errors also get the
        // WWW-Authenticate header.
        handleError(muleMessage, errorPayload, status);
    }

    @Override
    protected Map<String, String> processJsonResponse(JsonNode root, MuleMessage muleMessage)
    {
        JsonNode retrievedAccessToken = root.get(ACCESS_TOKEN_ATTRIBUTE);
        JsonNode clientId = retrievedAccessToken.get(CLIENT_ID_ATTRIBUTE);
        // client_id is read from the access-token object first, and from the top level of the
        // response only when that object lacks it.
        if (clientId != null)
        {
            muleMessage.setInvocationProperty("_clientId", clientId.asText());
        }
        else
        {
            clientId = root.get(CLIENT_ID_ATTRIBUTE);
            muleMessage.setInvocationProperty("_clientId", clientId.asText());
        }

        Map<String, String> enrich = new HashMap<>();

        // Each value is flattened with asText, so {"sub":"u1","exp":3600} gives sub=u1 and
        // exp=3600, while a nested object becomes an empty string.
        Iterator<Map.Entry<String, JsonNode>> fields = retrievedAccessToken.fields();
        while (fields.hasNext())
        {
            Map.Entry<String, JsonNode> next = fields.next();
            enrich.put(next.getKey(), next.getValue().asText());
        }

        // The same map instance is stored on the message and returned, so a change made through
        // either one shows in both.
        muleMessage.setInvocationProperty(PingFederateMessageProcessor.PF_DEPRECATED_USER_PROPERTY_NAME, enrich);

        return enrich;
    }

    @Override
    protected void setOutboundProperties(Map<String, String> responseMap, MuleMessage muleMessage)
    {
        for (Map.Entry<String, String> entry : responseMap.entrySet())
        {
            // Each entry becomes two headers. For the key sub, the message gets X-AGW-sub and
            // X-PingFederate-sub with the same value.
            muleMessage.setOutboundProperty("X-AGW-" + entry.getKey(), entry.getValue());
            muleMessage.setOutboundProperty(PING_FEDERATE_PROPERTY_PREFIX + entry.getKey(), entry.getValue());
        }
    }

    @Override
    protected Logger getLogger()
    {
        return LOGGER;
    }

    @Override
    protected boolean isProxyEnabled()
    {
        // The warning is logged whenever the property is set, even to false. When its value is
        // true, it enables the proxy in addition to whatever the parent decides.
        if (System.getProperty(ENABLE_PROXY_SETTINGS_PROPERTY_NAME) != null)
        {
            LOGGER.warn("ping_federate_enable_proxy_settings property is deprecated, use external_authentication_provider_enable_proxy_setting instead");
        }
        return super.isProxyEnabled() || Boolean.getBoolean(ENABLE_PROXY_SETTINGS_PROPERTY_NAME);
    }
}
