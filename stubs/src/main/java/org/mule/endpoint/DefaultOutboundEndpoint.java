// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.endpoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.mule.DefaultMuleEvent;
import org.mule.api.MessagingException;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.endpoint.EndpointURI;
import org.mule.api.endpoint.OutboundEndpoint;
import org.mule.api.processor.MessageProcessor;
import org.mule.config.i18n.MessageFactory;

/**
 * Sends the event to the inbound endpoint of the same address in the same application (an
 * in-memory transport, the only one of the stand-in) and carries on with its reply.
 */
public class DefaultOutboundEndpoint extends AbstractEndpoint implements OutboundEndpoint
{
    private final List<String> responseProperties;

    public DefaultOutboundEndpoint(Object connector, EndpointURI endpointUri, String name, Map<Object, Object> properties, Object transactionConfig,
                                   boolean deleteUnacceptedMessages, Object exchangePattern, int responseTimeout, String initialState, String encoding,
                                   String endpointBuilderName, MuleContext muleContext, Object retryPolicyTemplate, Object redeliveryPolicy,
                                   List<String> responseProperties, Object messageProcessorsFactory, List<MessageProcessor> messageProcessors,
                                   List<MessageProcessor> responseMessageProcessors, boolean disableTransportTransformer, String mimeType)
    {
        super(connector, endpointUri, name, properties, transactionConfig, deleteUnacceptedMessages, exchangePattern, responseTimeout, initialState,
            encoding, endpointBuilderName, muleContext, retryPolicyTemplate, redeliveryPolicy, messageProcessorsFactory, messageProcessors,
            responseMessageProcessors, disableTransportTransformer, mimeType);
        this.responseProperties = responseProperties != null ? responseProperties : new ArrayList<String>();
    }

    @Override
    public List<String> getResponseProperties()
    {
        return responseProperties;
    }

    @Override
    public MuleEvent process(MuleEvent event) throws MuleException
    {
        // Mule dispatches through the endpoint's connector. This stub has no connector: it calls
        // the first registered inbound endpoint whose URI is equal, on the caller's thread, waits
        // for its reply and returns it, whatever the exchange pattern.
        for (DefaultInboundEndpoint inbound : getMuleContext().getRegistry().lookupObjects(DefaultInboundEndpoint.class))
        {
            if (inbound.getListener() != null && inbound.getEndpointURI().getUri().equals(getEndpointURI().getUri()))
            {
                MuleEvent reply = inbound.getListener().process(new DefaultMuleEvent(event.getMessage(), inbound.getFlowConstruct()));
                return new DefaultMuleEvent(reply.getMessage(), event);
            }
        }
        throw new MessagingException(MessageFactory.createStaticMessage("No inbound endpoint at " + getEndpointURI().getUri()), event);
    }
}
