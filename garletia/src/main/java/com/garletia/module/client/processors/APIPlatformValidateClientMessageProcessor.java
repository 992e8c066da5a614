/*
 * Enforces client id validation before the rest of the flow runs. initialise takes the id and
 * secret either from configured expressions or, with basic auth enabled, from the client_id and
 * client_secret flow variables that process fills from the extracted credentials, and builds the
 * filter around them. process asks the filter for a validation key. It then validates offline when
 * a client map is available, or online against API Manager when the API is tracked, using the
 * async REST call for non-blocking events. Accepted events go to processNext; rejected ones go to
 * handleUnaccepted, with the JSON reason left in _invalidClientMessage.
 */
package com.garletia.module.client.processors;

import com.garletia.gateway.processor.AbstractNonBlockingFilteringMessageProcessor;
import com.garletia.httpclient.utils.GatewayHttpAsyncClient;
import com.garletia.module.client.APIPlatformClientCoreExtension;
import com.garletia.module.client.APIPlatformRestClient;
import com.garletia.module.client.utils.HttpBasicAuthenticationValidator;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.mule.DefaultMuleEvent;
import org.mule.NonBlockingVoidMuleEvent;
import org.mule.OptimizedRequestContext;
import org.mule.api.MessagingException;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.security.Authentication;
import org.mule.api.transport.ReplyToHandler;
import org.mule.config.i18n.MessageFactory;
import org.mule.util.AttributeEvaluator;

public class APIPlatformValidateClientMessageProcessor extends AbstractNonBlockingFilteringMessageProcessor
{
    private static final Logger LOGGER = Logger.getLogger(APIPlatformValidateClientMessageProcessor.class);
    private static final String CLIENT_ID_FLOWVAR = "client_id";
    private static final String CLIENT_SECRET_FLOWVAR = "client_secret";

    /**
     * Basic-auth mode reads the id and secret through these expressions, from the values process
     * copies out of the extracted credentials.
     */
    private static final AttributeEvaluator CLIENT_ID_EXPRESSION = new AttributeEvaluator("#[flowVars[\"" +
                                                                                                  CLIENT_ID_FLOWVAR + "\"]]");
    private static final AttributeEvaluator CLIENT_SECRET_EXPRESSION = new AttributeEvaluator("#[flowVars[\"" +
                                                                                               CLIENT_SECRET_FLOWVAR + "\"]]");

    private AttributeEvaluator clientId;
    private AttributeEvaluator clientSecret;

    private APIPlatformValidateClientFilter filter;

    /**
     * Flow variable holding the filter's JSON error text. When validate finds it already present,
     * it keeps that reason instead of writing invalid_client.
     */
    public static final String INVALID_CLIENT_MESSAGE_PROPERTY_NAME = "_invalidClientMessage";

    private boolean basicAuthEnabled;
    private HttpBasicAuthenticationValidator basicAuthCredentialsValidator;
    private String realm;

    @Override
    public void initialise() throws InitialisationException
    {
        super.initialise();

        // Exactly one source of the client id must be configured; having both basic auth and a
        // clientId expression, or neither, fails startup.
        if ((basicAuthEnabled && clientId != null) || (!basicAuthEnabled && clientId == null))
        {
            throw new InitialisationException(MessageFactory.createStaticMessage("Cannot initialize Client Id Enforcement Policy, " +
                                                                                 "one of both clientId or basicAuthEnabled attributes should be present"), this);
        }

        if (basicAuthEnabled)
        {
            // Basic auth also replaces any configured secret expression, so both credentials come
            // from the flow variables that process sets.
            clientId = CLIENT_ID_EXPRESSION;
            clientSecret = CLIENT_SECRET_EXPRESSION;
            basicAuthCredentialsValidator = new HttpBasicAuthenticationValidator(this.realm);
            // If an unaccepted processor is set when initialise runs, it is wrapped so the
            // basic-auth validator marks the event unauthenticated after the original processor
            // has handled it.
            if (unacceptedMessageProcessor != null)
            {
                final MessageProcessor existingUnacceptedMessageProcessor = unacceptedMessageProcessor;
                unacceptedMessageProcessor = new MessageProcessor()
                {
                    @Override
                    public MuleEvent process(MuleEvent event) throws MuleException {
                        event = existingUnacceptedMessageProcessor.process(event);
                        basicAuthCredentialsValidator.setUnauthenticated(event);
                        return event;
                    }
                };
            }
        }

        // The expressions must be bound to the expression manager before the filter resolves them;
        // the secret expression is optional.
        clientId.initialize(getMuleContext().getExpressionManager());
        if (clientSecret != null)
        {
            clientSecret.initialize(getMuleContext().getExpressionManager());
        }
        final APIPlatformRestClient restClient = getMuleContext().getRegistry().
                lookupObject(APIPlatformClientCoreExtension.API_PLATFORM_REST_CLIENT_KEY);
        filter = new APIPlatformValidateClientFilter(clientId, clientSecret, restClient);
    }

    public MuleEvent process(MuleEvent event) throws MuleException
    {

        // Copies the principal and credentials into the flow variables read by
        // CLIENT_ID_EXPRESSION and CLIENT_SECRET_EXPRESSION, so the filter resolves them like any
        // configured expression.
        if(basicAuthEnabled)
        {
            Authentication auth = basicAuthCredentialsValidator.extractCredentials(event);
            event.getMessage().setInvocationProperty(CLIENT_ID_FLOWVAR, auth.getPrincipal());
            event.getMessage().setInvocationProperty(CLIENT_SECRET_FLOWVAR, auth.getCredentials());
        }

        final APIPlatformValidateClientValidationKey preProcessingResult = filter.validateParameters(event);
        // A null key means the filter already recorded the reason, and the event falls through to
        // the final handleUnaccepted.
        if (preProcessingResult != null)
        {
            // The offline map is preferred whenever it exists. hasClientsDatabase covers a map
            // opened for an earlier event; isDatabaseInContext tries to open one now.
            if (filter.hasClientsDatabase() || filter.isDatabaseInContext(event, preProcessingResult))
            {
                if (filter.validateOffline(event, preProcessingResult))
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
                // Without a local map, only a tracked API can be checked online; otherwise the
                // request is rejected and this branch writes no error variable.
                if (preProcessingResult.getApiRef().isTracked())
                {
                    if (isNonBlocking(event))
                    {
                        return processNonBlocking(event, preProcessingResult);
                    }
                    else
                    {
                        return processBlocking(event, preProcessingResult);
                    }
                }
                else
                {
                    LOGGER.info("Cannot validate client credentials because GW is offline and the clients DB does not exist");
                    return handleUnaccepted(event);
                }
            }
        }

        return handleUnaccepted(event);
    }

    /**
     * Async online check. The event is rebuilt with a ReplyToHandler that forwards replies and
     * exceptions to the original handler but drops the NonBlockingVoidMuleEvent placeholder. The
     * caller gets that placeholder at once. The callback later runs validate and the rest of the
     * flow, then sends the result to the original handler.
     */
    protected MuleEvent processNonBlocking(final MuleEvent originalEvent, final APIPlatformValidateClientValidationKey parameters) throws MuleException
    {
        final ReplyToHandler originalReplyToHandler = originalEvent.getReplyToHandler();
        final MuleEvent event = new DefaultMuleEvent(originalEvent, new ReplyToHandler()
        {
            @Override
            public void processReplyTo(MuleEvent muleEvent, MuleMessage muleMessage, Object replyTo) throws MuleException
            {
                OptimizedRequestContext.unsafeSetEvent(muleEvent);
                if (!NonBlockingVoidMuleEvent.getInstance().equals(muleEvent))
                {
                    originalReplyToHandler.processReplyTo(muleEvent, null, null);
                }
            }
            @Override
            public void processExceptionReplyTo(MessagingException exception, Object replyTo)
            {
                originalReplyToHandler.processExceptionReplyTo(exception, replyTo);
            }
        });
        // Makes the rebuilt event the current one for this thread before anything else runs on it.
        OptimizedRequestContext.unsafeSetEvent(event);

        String orgId = null;
        try
        {
            // The organization id is required for the async call. An IOException here rejects the
            // request synchronously, with a "server error" reason.
            orgId = filter.getRestClient().getOrgId();
        }
        catch (IOException ioe)
        {
            LOGGER.error("Error resolving organization ID. Cause: " + ioe.getMessage());
            filter.handleError(event, ioe);
            return handleUnaccepted(event);
        }

        if (orgId != null)
        {
            filter.getRestClient().validateClientAsync(parameters.getApiRef(),
                                                       parameters.getClientId(),
                                                       parameters.getClientSecret(),
                                                       orgId, new GatewayHttpAsyncClient.GatewayFutureCallback<Boolean>()
                    {
                        @Override
                        public void completed(Boolean isValid) throws Exception
                        {
                            try
                            {
                                // The callback can run on another thread, so the event is made
                                // current there before validate and the flow use it.
                                resetMuleEventForNewThread(event);
                                MuleEvent result;
                                if (filter.validate(event, parameters, isValid))
                                {
                                    result = processNext(event);
                                }
                                else
                                {
                                    result = handleUnaccepted(event);
                                }
                                // A void result means a later non-blocking step replies on its
                                // own, so only real results are forwarded.
                                if (!NonBlockingVoidMuleEvent.getInstance().equals(result))
                                {
                                    originalReplyToHandler.processReplyTo(result, null, null);
                                }
                            }
                            catch (MessagingException e)
                            {
                                originalReplyToHandler.processExceptionReplyTo(e, null);
                            }
                        }

                        @Override
                        public void failed(Exception e)
                        {
                            // On failure validate is skipped: the cause is recorded as a server
                            // error, and the event goes to the superclass error handling with the
                            // original reply handler.
                            resetMuleEventForNewThread(event);
                            filter.handleError(event, e);
                            handleError(event, originalReplyToHandler);
                        }
                    });

            // Signals to the caller that the reply will arrive later through the reply handler.
            return NonBlockingVoidMuleEvent.getInstance();
        }

        // Reached only when getOrgId returned null without throwing.
        filter.handleError(event, "Error resolving Organization ID");
        return handleUnaccepted(event);

    }

    /**
     * Same accept or reject choice as the async path, but taken on the calling thread.
     */
    protected MuleEvent processBlocking(MuleEvent originalEvent, APIPlatformValidateClientValidationKey parameters) throws MuleException
    {
        if (filter.validateOnline(originalEvent, parameters))
        {
            return processNext(originalEvent);

        }

        return handleUnaccepted(originalEvent);
    }

    public void setClientId(String clientId)
    {
        // Kept as an expression resolved per event; setting it while basic auth is enabled makes
        // initialise fail.
        this.clientId = new AttributeEvaluator(clientId);
    }

    public void setClientSecret(String clientSecret)
    {
        // A null value leaves any earlier secret expression in place. Without a secret expression,
        // offline validation compares only the id.
        if (clientSecret != null)
        {
            this.clientSecret = new AttributeEvaluator(clientSecret);
        }
    }

    public void setBasicAuthEnabled(boolean enabled)
    {
        this.basicAuthEnabled = enabled;
    }

    public void setRealm(String realm)
    {
        this.realm = realm;
    }
}
