/*
 * Checks a request's client credentials for API Manager. validateParameters reads the client id
 * and secret from the event and turns them, together with the API reference, into a validation
 * key. When it cannot, it writes a JSON error to the _invalidClientMessage flow variable and
 * returns null. The caller then checks the key either offline, against a per-API client map opened
 * from the registry's _clientsDatabase, or online through the REST client. validate is shared by
 * the blocking and async online paths. On success the _clientId flow variable is set, and
 * _clientName too when the map knows the client.
 */
package com.garletia.module.client.processors;

import com.garletia.httpclient.RestClientException;
import com.garletia.module.client.APIPlatformRestClient;
import com.garletia.module.client.model.ApiClient;
import com.garletia.module.client.model.ApiRef;
import com.garletia.module.endpoint.GatewayMessageSource;

import java.io.IOException;
import java.util.Map;

import org.apache.log4j.Logger;
import org.mapdb.DB;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.util.AttributeEvaluator;

public class APIPlatformValidateClientFilter
{
    private static final Logger LOGGER = Logger.getLogger(APIPlatformValidateClientFilter.class);
    /**
     * Used whether the id or the secret resolves to something other than a single String, so the
     * error code alone does not say which of the two failed.
     */
    public static final String ERROR_MULTIPLE_CLIENTS = "multiple_clients";
    private final AttributeEvaluator clientId;
    private final AttributeEvaluator clientSecret;

    /**
     * Client map keyed by client id, null until isDatabaseInContext opens one. Once it is set,
     * process no longer calls isDatabaseInContext, so the same map is reused for later events
     * handled by this filter.
     */
    private Map<String, ApiClient> clientsDatabase;
    private final APIPlatformRestClient restClient;

    public APIPlatformValidateClientFilter(AttributeEvaluator clientId, AttributeEvaluator clientSecret, APIPlatformRestClient restClient)
    {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.restClient = restClient;
    }

    /**
     * Returns null whenever no key can be built. createClient gives an InvalidClient for missing
     * or non-single credentials, and its key() runs the whenInvalid callback, which returns null
     * here. A real Client runs whenValid instead, which can also return null when the API is not
     * found. Each null path has already written the error flow variable.
     */
    public APIPlatformValidateClientValidationKey validateParameters(final MuleEvent originalEvent)
    {
        Client client = createClient(originalEvent);
        return client
            .whenInvalid(Client.returnNull())
            .whenValid(createKeyWithMessageSourceAndApi(originalEvent))
            .key();
    }

    /**
     * Callback for a well-formed client. It needs a gateway message source for the event and a
     * valid ApiRef; if either is missing it records invalid_api and returns null. The key carries
     * the API ref plus the resolved id and secret, and the secret is null when no secret
     * expression is configured.
     */
    private CreateValidationKey createKeyWithMessageSourceAndApi(final MuleEvent originalEvent)
    {
        return new CreateValidationKey()
        {
            @Override
            public APIPlatformValidateClientValidationKey create(Client client)
            {
                GatewayMessageSource source = GatewayMessageSource.findSourceForEvent(originalEvent);
                if (source == null)
                {
                    setInvocationProperty(originalEvent.getMessage(),
                            APIPlatformValidateClientMessageProcessor.INVALID_CLIENT_MESSAGE_PROPERTY_NAME,
                            createErrorMessage("invalid_api", "Could not find API on API Manager"));
                    return null;
                }

                ApiRef apiRef = getApiIdVersion(originalEvent);
                if (!ApiRef.isValid(apiRef))
                {
                    setInvocationProperty(originalEvent.getMessage(),
                            APIPlatformValidateClientMessageProcessor.INVALID_CLIENT_MESSAGE_PROPERTY_NAME,
                            createErrorMessage("invalid_api", " Could not find API on API Manager"));
                    return null;
                }

                return new APIPlatformValidateClientValidationKey(apiRef, client.id(), client.secret());
            }
        };
    }

    /**
     * Checks credentials against the local client map without calling API Manager. All three
     * failures (no map, unknown id, wrong secret) record the same invalid_client text. A null
     * secret skips the secret comparison, so with no secret expression configured a known id
     * passes whatever secret is stored for it.
     */
    protected boolean validateOffline(MuleEvent originalEvent, APIPlatformValidateClientValidationKey parameters)
    {
        MuleMessage message = originalEvent.getMessage();
        String clientId = parameters.getClientId();
        String clientSecret = parameters.getClientSecret();
        if (clientsDatabase == null)
        {
            setInvocationProperty(message, APIPlatformValidateClientMessageProcessor.INVALID_CLIENT_MESSAGE_PROPERTY_NAME,
                                  createErrorMessage("invalid_client", "wrong client_id or client_secret"));
            return false;
        }
        else
        {
            ApiClient client = clientsDatabase.get(clientId);

            if (client == null)
            {
                setInvocationProperty(message, APIPlatformValidateClientMessageProcessor.INVALID_CLIENT_MESSAGE_PROPERTY_NAME,
                                      createErrorMessage("invalid_client", "wrong client_id or client_secret"));
                return false;
            }
            else
            {
                if (clientSecret != null && !clientSecret.equals(client.getSecret()))
                {
                    setInvocationProperty(message, APIPlatformValidateClientMessageProcessor.INVALID_CLIENT_MESSAGE_PROPERTY_NAME,
                                          createErrorMessage("invalid_client", "wrong client_id or client_secret"));
                    return false;
                }
                else
                {
                    message.setInvocationProperty("_clientId", clientId);
                    message.setInvocationProperty("_clientName", client.getName());
                    return true;
                }
            }
        }
    }

    /**
     * Blocking online check: API Manager decides validity, then validate writes the outcome into
     * flow variables.
     */
    protected boolean validateOnline(MuleEvent originalEvent, APIPlatformValidateClientValidationKey parameters)
    {
        MuleMessage message = originalEvent.getMessage();
        boolean isValidClient = validateClient(parameters, message);
        return validate(originalEvent, parameters, isValidClient);
    }

    /**
     * Never throws. A RestClientException is only logged and leaves no error variable, so validate
     * later writes invalid_client. An I/O or runtime failure records io_error here, and validate
     * keeps it. Both cases return false.
     */
    private boolean validateClient(APIPlatformValidateClientValidationKey parameters, MuleMessage message)
    {
        try
        {
            return restClient.validateClient(parameters.getApiRef(), parameters.getClientId(), parameters.getClientSecret());
        }
        catch (RestClientException e)
        {
            LOGGER.warn("Client " + parameters.getClientId() + " could not be validated. Reason: " + e.getMessage());
        }
        catch (IOException | RuntimeException e)
        {
            setInvocationProperty(message, APIPlatformValidateClientMessageProcessor.INVALID_CLIENT_MESSAGE_PROPERTY_NAME,
                                  createErrorMessage("io_error", "A communication error occurred with API Manager"));
        }
        return false;
    }

    /**
     * Both the blocking and the async path call this. The error text mentions the secret only when
     * one was supplied. The client name is added only when the local map holds the client.
     */
    protected boolean validate(MuleEvent originalEvent, APIPlatformValidateClientValidationKey parameters, boolean isValidClient)
    {
        MuleMessage message = originalEvent.getMessage();
        if (!isValidClient)
        {
            // An io_error that validateClient recorded is kept.
            if (message.getInvocationProperty(APIPlatformValidateClientMessageProcessor.INVALID_CLIENT_MESSAGE_PROPERTY_NAME) != null)
            {
                return false;
            }
            // With a secret in the key the message mentions both values; without one it reads only
            // "wrong client_id".
            if (parameters.getClientSecret() != null)
            {
                setInvocationProperty(message, APIPlatformValidateClientMessageProcessor.INVALID_CLIENT_MESSAGE_PROPERTY_NAME,
                        createErrorMessage("invalid_client", "wrong client_id or client_secret"));
            }
            else
            {
                setInvocationProperty(message, APIPlatformValidateClientMessageProcessor.INVALID_CLIENT_MESSAGE_PROPERTY_NAME,
                        createErrorMessage("invalid_client", "wrong client_id"));
            }
        }
        else
        {
            message.setInvocationProperty("_clientId", parameters.getClientId());
            ApiClient apiClient = null;
            // Online, validity does not depend on the map; the map is read only to add the
            // client's display name.
            if (hasClientsDatabase())
            {
                apiClient = clientsDatabase.get(parameters.getClientId());
            }
            if (apiClient != null)
            {
                message.setInvocationProperty("_clientName", apiClient.getName());
            }
        }
        return isValidClient;
    }

    private void setInvocationProperty(MuleMessage message, String propertyName, String messageDescription)
    {
        message.setInvocationProperty(propertyName, messageDescription);
    }

    /**
     * Builds the JSON by plain concatenation, inserting the arguments as they are. For example,
     * ("invalid_client", "wrong client_id") gives { "error": "invalid_client", "description":
     * "wrong client_id" }.
     */
    private String createErrorMessage(String error, String description)
    {
        return "{ \"error\": \"" + error + "\", \"description\": \"" + description + "\" }";
    }

    private ApiRef getApiIdVersion(MuleEvent originalEvent)
    {
        return ApiRef.getApiRefFromEvent(originalEvent);
    }

    /**
     * Records the exception's message under the error code "server error", replacing any earlier
     * value of the error flow variable.
     */
    public void handleError(MuleEvent event, Exception e)
    {
        handleError(event, e.getMessage());
    }

    public void handleError(MuleEvent event, String message)
    {
        setInvocationProperty(event.getMessage(), APIPlatformValidateClientMessageProcessor.INVALID_CLIENT_MESSAGE_PROPERTY_NAME,
                              createErrorMessage("server error", message));
    }

    public boolean hasClientsDatabase()
    {
        return this.clientsDatabase != null;
    }

    public APIPlatformRestClient getRestClient()
    {
        return this.restClient;
    }

    /**
     * Looks up the shared MapDB database in the Mule registry and opens the hash map named by the
     * API ref's key. If no database is registered, the field keeps its current value; if opening
     * the map throws, the field is reset to null. Returns whether a map is now available.
     */
    public boolean isDatabaseInContext(MuleEvent event, APIPlatformValidateClientValidationKey preProcessingResult)
    {
        DB clientsDatabase = event.getMuleContext().getRegistry().get("_clientsDatabase");
        if (clientsDatabase != null)
        {
            try
            {
                this.clientsDatabase = clientsDatabase.getHashMap(preProcessingResult.getApiRef().asKey());
            }
            catch (Exception e)
            {
                this.clientsDatabase = null;
            }
        }
        return this.clientsDatabase != null;
    }

    /**
     * Resolves the id first, and the secret only when a secret expression is configured. Each
     * failure writes its own error and returns an InvalidClient at once, so a missing id hides any
     * problem with the secret.
     */
    private Client createClient(MuleEvent event)
    {
        MuleMessage message = event.getMessage();
        String secret = null;
        String id = null;

        Object resolvedClientIds = clientId.resolveValue(event);
        if (resolvedClientIds == null)
        {
            return setInvalidClient(message, "missing_client", "client_id is missing");
        }
        if (!isUniqueClient(resolvedClientIds))
        {
            return setInvalidClient(message, ERROR_MULTIPLE_CLIENTS, "there are more than one client_id or client_secret");
        }
        id = (String) resolvedClientIds;

        if (clientSecret != null)
        {
            Object resolvedClientSecrets = clientSecret.resolveValue(event);
            if (resolvedClientSecrets == null)
            {
                return setInvalidClient(message, "missing_client_secret", "client_secret is missing");
            }
            if (!isUniqueClient(resolvedClientSecrets))
            {
                return setInvalidClient(message, ERROR_MULTIPLE_CLIENTS, "there are more than one client_id or client_secret");
            }
            secret = (String) resolvedClientSecrets;
        }
        return new Client(id, secret);
    }

    private Client setInvalidClient(MuleMessage message, String error, String description)
    {
        setInvocationProperty(message, APIPlatformValidateClientMessageProcessor.INVALID_CLIENT_MESSAGE_PROPERTY_NAME,
                              createErrorMessage(error, description));
        return new InvalidClient();
    }

    /**
     * Only a String counts as one value; any other resolved type is reported as multiple_clients.
     */
    private boolean isUniqueClient(Object clients)
    {
        return clients instanceof String;
    }
}
