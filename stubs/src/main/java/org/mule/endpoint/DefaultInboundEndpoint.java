// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.endpoint;

import java.util.List;
import java.util.Map;

import org.mule.MessageExchangePattern;
import org.mule.api.MuleContext;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.construct.FlowConstructAware;
import org.mule.api.endpoint.EndpointURI;
import org.mule.api.endpoint.InboundEndpoint;
import org.mule.api.processor.MessageProcessor;

/**
 * A flow's source: it receives what an outbound endpoint of the same address in the same
 * application sends (see {@link DefaultOutboundEndpoint}).
 */
public class DefaultInboundEndpoint extends AbstractEndpoint implements InboundEndpoint, FlowConstructAware
{
    private MessageProcessor listener;
    private FlowConstruct flowConstruct;

    public DefaultInboundEndpoint(Object connector, EndpointURI endpointUri, String name, Map<Object, Object> properties, Object transactionConfig,
                                  boolean deleteUnacceptedMessages, Object exchangePattern, int responseTimeout, String initialState, String encoding,
                                  String endpointBuilderName, MuleContext muleContext, Object retryPolicyTemplate, Object redeliveryPolicy,
                                  Object messageProcessorsFactory, List<MessageProcessor> messageProcessors,
                                  List<MessageProcessor> responseMessageProcessors, boolean disableTransportTransformer, String mimeType)
    {
        super(connector, endpointUri, name, properties, transactionConfig, deleteUnacceptedMessages, exchangePattern, responseTimeout, initialState,
            encoding, endpointBuilderName, muleContext, retryPolicyTemplate, redeliveryPolicy, messageProcessorsFactory, messageProcessors,
            responseMessageProcessors, disableTransportTransformer, mimeType);
    }

    /** The pattern it was built with, else the address's {@code exchangePattern} parameter (one-way by default). */
    @Override
    public MessageExchangePattern getExchangePattern()
    {
        if (super.getExchangePattern() != null)
        {
            return (MessageExchangePattern) super.getExchangePattern();
        }
        // Without a pattern from the builder, this stub reads the address's query and otherwise
        // answers one-way, whatever the connector. In Mule the endpoint builder settles the
        // pattern before the endpoint is made, from the address or else from the connector's
        // default.
        String query = getEndpointURI() == null ? null : getEndpointURI().getUri().getQuery();
        return query != null && query.contains("exchangePattern=request-response") ? MessageExchangePattern.REQUEST_RESPONSE : MessageExchangePattern.ONE_WAY;
    }

    @Override
    public void setListener(MessageProcessor listener)
    {
        this.listener = listener;
    }

    public MessageProcessor getListener()
    {
        return listener;
    }

    @Override
    public void setFlowConstruct(FlowConstruct flowConstruct)
    {
        this.flowConstruct = flowConstruct;
    }

    public FlowConstruct getFlowConstruct()
    {
        return flowConstruct;
    }
}
