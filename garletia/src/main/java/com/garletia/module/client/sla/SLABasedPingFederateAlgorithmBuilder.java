/*
 * Variant of the SLA builder in which the client ID comes from a Ping Federate access-token check
 * rather than from an expression. resolveClientId runs the processor's federation policy on the
 * message and then reads the client ID from the _clientId invocation property. A rejected message
 * is turned into an UnauthorizedException that carries the policy's error payload and status. No
 * client secret is compared in either validation mode.
 */
package com.garletia.module.client.sla;

import com.garletia.gateway.UnauthorizedException;
import com.garletia.module.client.utils.MessageSourceUtils;
import com.garletia.module.client.APIPlatformClientCoreExtension;
import com.garletia.module.client.APIPlatformRestClient;
import com.garletia.module.client.model.ApiClient;
import com.garletia.module.endpoint.GatewayMessageSource;
import com.garletia.module.federation.AbstractFederationPolicy;
import com.garletia.module.pingfederate.PingFederateMessageProcessor;
import com.garletia.module.pingfederate.PingFederatePolicy;
import com.garletia.modules.soapfault.SoapFaultBuilder;

import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.lifecycle.InitialisationException;

public class SLABasedPingFederateAlgorithmBuilder extends SLABasedAlgorithmBuilder
{
    private PingFederateMessageProcessor pingFederateMessageProcessor;
    private MuleContext muleContext;
    private SoapFaultBuilder soapFaultBuilder;

    public SLABasedPingFederateAlgorithmBuilder() {
        this.invalidClientErrorMessage = "Invalid client_id for given access token.";
    }

    /**
     * Replaces the parent's setup and does not initialise the expression evaluators, which this
     * class does not use; it also keeps the context for building SOAP faults.
     */
    @Override
    public void setMuleContext(MuleContext muleContext) {
        this.muleContext = muleContext;
        this.restClient = muleContext.getRegistry().lookupObject(APIPlatformClientCoreExtension.API_PLATFORM_REST_CLIENT_KEY);
        soapFaultBuilder = new SoapFaultBuilder(this.muleContext);
    }

    public void setPingFederateMessageProcessor(PingFederateMessageProcessor messageProcessor) {
        pingFederateMessageProcessor = messageProcessor;
    }

    /**
     * A missing processor, a processor that still has no policy after initialisation, and an
     * InitialisationException all give the same configuration error.
     */
    @Override
    protected String resolveClientId(MuleEvent event)
    {
        try {
            final MuleMessage message = event.getMessage();
            if (pingFederateMessageProcessor == null) {
                throw new UnauthorizedException("Invalid Ping Federate configuration.");
            }

            if (pingFederateMessageProcessor.getFederationPolicy() == null) { // initialise lazily when the federation policy is not set up yet
                pingFederateMessageProcessor.initialise();
            }

            PingFederatePolicy policy = (PingFederatePolicy) pingFederateMessageProcessor.getFederationPolicy();
            if (policy == null) {
                throw new UnauthorizedException("Invalid Ping Federate configuration.");
            }

            // onPingFederateError always throws, so the return below is reached only for accepted
            // messages.
            if (!policy.accept(message)) {
                onPingFederateError(event);
            }

            return message.getInvocationProperty("_clientId");
        } catch (InitialisationException e) {
            throw new UnauthorizedException("Invalid Ping Federate configuration.");
        }
    }

    /**
     * Returning null means that online validation sends a null secret to the platform.
     */
    @Override
    protected String validateClientSecret(MuleMessage message)
    {
        return null;
    }

    /**
     * Only the presence of the client ID is checked; the stored secret is not compared.
     */
    @Override
    protected ApiClient validateClientOffline(MuleEvent event, String clientId)
    {
        if(!clientsDatabase.containsKey(clientId)){
            throw new UnauthorizedException("Invalid client ID");
        }else{
            return clientsDatabase.get(clientId);
        }
    }

    /**
     * Disposes the cached algorithms first, then stops and disposes the processor.
     */
    @Override
    public void destroy() throws Exception {
        super.destroy();
        pingFederateMessageProcessor.stop();
        pingFederateMessageProcessor.dispose();
    }

    /**
     * Builds the error from the properties left by the federation policy. JSON is the default
     * content type; for WSDL sources the payload is wrapped in a SOAP fault and sent as text/xml.
     */
    private void onPingFederateError(MuleEvent event) {
        final MuleMessage message = event.getMessage();
        String errorPayload = message.getInvocationProperty(AbstractFederationPolicy.ERROR_PAYLOAD_PROPERTY_NAME);
        Integer statusCode = message.getInvocationProperty(AbstractFederationPolicy.ERROR_STATUS_PROPERTY_NAME);
        String contentType = "application/json";
        final GatewayMessageSource source = GatewayMessageSource.findSourceForEvent(event);
        if (source!=null && MessageSourceUtils.isWsdlSourceType(source) ) {
            contentType = "text/xml";
            errorPayload = soapFaultBuilder.build(message, "client", errorPayload);
        }
        throw new UnauthorizedException(errorPayload, statusCode, contentType);
    }

}
