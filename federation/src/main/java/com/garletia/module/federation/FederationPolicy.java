/*
 * Checks that a validated token grants the scopes a message requires and, when it does, copies the
 * validation response onto the message. accept is the blocking path: it extracts the bearer token,
 * gets a response from the cache or the remote endpoint through the base class, then calls
 * validate. The non-blocking processor does its own fetch and calls validate directly. Any failure
 * is recorded through handleError, and the method returns false.
 */
package com.garletia.module.federation;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.cache.Cache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpStatus;
import org.mule.api.MuleContext;
import org.mule.api.MuleMessage;
import org.mule.util.AttributeEvaluator;
import org.mule.util.StringUtils;

/**
 * Adds scope checking and copies validation response fields onto the message as invocation
 * properties and outbound headers.
 */
public class FederationPolicy extends AbstractFederationPolicy
{
    public static final String USER_PROPERTY_NAME = "_agwUser";
    public static final String TOKEN_CONTEXT_VARIABLE_NAME = "_agwTokenContext";

    protected static final String ACCESS_TOKEN_PARAMETER = "access_token";
    protected static final String ACCESS_TOKEN_ATTRIBUTE = "access_token";
    protected static final String SCOPES_DELIMITER = " ";
    protected static final String SCOPE_ATTRIBUTE = "scope";

    protected final AttributeEvaluator scopes;

    /**
     * scopes may be null, and then validate skips the scope check entirely.
     */
    public FederationPolicy(AttributeEvaluator tokenUrl, AttributeEvaluator scopes, Cache<String, ExpirableToken> cache)
    {
        super(tokenUrl, cache);
        this.scopes = scopes;

    }

    @Override
    public void initialize(MuleContext context)
    {
        super.initialize(context);
    }

    /**
     * Blocking path. A false result means error properties were set.
     */
    public boolean accept(MuleMessage message)
    {
        String accessToken = getAccessToken(message);
        if (accessToken == null)
        {
            return false;
        }
        // Returns an unexpired token from the cache or a fresh remote call. On any provider or
        // parse failure it returns null with the error already set.
        ExpirableToken token = fetchToken(accessToken, message);
        if (token == null)
        {
            return false;
        }
        return validate(token, message);
    }

    protected boolean validate(ExpirableToken externalAuthenticationProviderToken, MuleMessage muleMessage)
    {
        try
        {

            ObjectMapper objectMapper = new ObjectMapper();
            // getAccessToken returns the full validation response JSON, not the bearer string. It
            // is parsed again on each call, cached tokens included.
            JsonNode root = objectMapper.readTree(externalAuthenticationProviderToken.getAccessToken());
            // Stays empty when the response has no scope field, so any required scope then fails.
            List<String> providedScopes = new ArrayList<>();
            if (root.has(SCOPE_ATTRIBUTE))
            {
                JsonNode scopeRoot = root.get(SCOPE_ATTRIBUTE);
                // Scope may be a JSON array or one string split on single spaces. Consecutive
                // spaces leave empty entries.
                if (scopeRoot.isArray())
                {
                    providedScopes = convertArrayToList(scopeRoot);
                } else if (scopeRoot.asText() != null)
                {
                    // A non-array value is read through asText, so a number such as 5 gives the
                    // single scope "5".
                    providedScopes =  convertStringToList(root);
                }
            }
            if (scopes != null)
            {
                // Required scopes are resolved per message, split on spaces and trimmed. The first
                // one missing gives a 403 invalid_scope.
                String[] requiredScopes = StringUtils.splitAndTrim((String) scopes.resolveValue(muleMessage), SCOPES_DELIMITER);
                if (requiredScopes.length > 0)
                {
                    for (int i = 0; i < requiredScopes.length; i++)
                    {
                        // Matching is exact and case-sensitive. For example, required "read write"
                        // against granted ["read"] passes read, then fails on write with a 403
                        // naming write.
                        if (!providedScopes.contains(requiredScopes[i]))
                        {
                            handleError(muleMessage,
                                    "{ \"error\": \"invalid_scope\", \"description\": \"The required scope " + requiredScopes[i] + " has been requested for that access token.\" }",
                                    HttpStatus.SC_FORBIDDEN);
                            return false;
                        }
                    }
                }
            }
            // Each top-level field not skipped becomes a string value. Object and array fields
            // read as empty strings.
            Map<String, String> responseMap = processJsonResponse(root, muleMessage);
            // _agwUser holds the filtered string map, not the JSON tree.
            muleMessage.setInvocationProperty(USER_PROPERTY_NAME, responseMap);
            // The full response JSON stays available as _agwTokenContext.
            muleMessage.setInvocationProperty(TOKEN_CONTEXT_VARIABLE_NAME, root.toString());
            // Each map entry becomes an outbound header once the invocation properties are set.
            setOutboundProperties(responseMap, muleMessage);

            return true;
        }
        catch(JsonProcessingException jpe)
        {
            // JsonProcessingException is a subclass of IOException, so this catch must come first
            // to get its own log message. Both catches give the same 500 payload.
            getLogger().warn("An error occurred parsing the response. Reason: " + jpe.getMessage());
            handleError(muleMessage, "An error occurred parsing the response.", HttpStatus.SC_INTERNAL_SERVER_ERROR);
        }
        catch(IOException ioe)
        {
            getLogger().warn("An unexpected error occurred parsing the response. Reason: " + ioe.getMessage());
            handleError(muleMessage, "An error occurred parsing the response.", HttpStatus.SC_INTERNAL_SERVER_ERROR);
        }
        // Reached only after a parse failure.
        return false;
    }

    private List<String> convertStringToList(JsonNode root) {
        return Arrays.asList(root.get(SCOPE_ATTRIBUTE).asText().split(SCOPES_DELIMITER));
    }

    private List<String> convertArrayToList(JsonNode scopeRoot) {
        Iterator<JsonNode> scopeIterator = scopeRoot.iterator();
        List<String> providedScopes = new ArrayList<>();
        while (scopeIterator.hasNext()) {
            // Each element is read through asText, so an object inside the array gives an empty
            // scope.
            providedScopes.add(scopeIterator.next().asText());
        }
        return providedScopes;
    }

    protected void setOutboundProperties(Map<String, String> responseMap, MuleMessage muleMessage)
    {
        for(Map.Entry<String, String> entry : responseMap.entrySet())
        {
            // For example, a field "sub": "42" becomes outbound property X-AGW-sub with value 42.
            muleMessage.setOutboundProperty("X-AGW-" + entry.getKey(), entry.getValue());
        }
    }

    protected Map<String, String> processJsonResponse(JsonNode root, MuleMessage muleMessage)
    {
        Map<String, String> enrich = new HashMap<>();
        // Only top-level fields are visited. The HashMap does not keep the response's field order,
        // so header order can differ from it.
        Iterator<Map.Entry<String,JsonNode>> fields = root.fields();
        while (fields.hasNext())
        {
            Map.Entry<String,JsonNode> next = fields.next();
            String key = next.getKey();
            JsonNode value = next.getValue();
            if (getHeadersToSkip().contains(key))
            {
                continue;
            }
            // Numbers keep their text, so 3600 becomes "3600", and a JSON null becomes the string
            // "null".
            enrich.put(key, value.asText());
        }
        return enrich;
    }

    /**
     * Names returned here are left out of _agwUser and the X-AGW- headers, but _agwTokenContext
     * still carries the full JSON.
     */
    protected Set<String> getHeadersToSkip()
    {
        // Subclasses name fields to keep out of the map and headers; by default nothing is
        // skipped.
        return Collections.EMPTY_SET;
    }

}
