/*
 * Inspects Mule flows and gateway message sources: one check reports whether a source, or the flow
 * it belongs to, holds a CXF inbound processor inside a flow-configuring wrapper, and another
 * derives a flow's inbound URI from its endpoint or HTTP listener source.
 */
package com.garletia.module.client.utils;

import com.garletia.module.endpoint.GatewayMessageSource;

import java.net.URI;
import java.util.List;

import org.mule.api.construct.FlowConstruct;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.api.endpoint.InboundEndpoint;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.source.MessageSource;
import org.mule.construct.Flow;
import org.mule.module.cxf.CxfInboundMessageProcessor;
import org.mule.module.cxf.config.FlowConfiguringMessageProcessor;
import org.mule.module.http.api.listener.HttpListener;

public class MessageSourceUtils
{

    /**
     * Checks whether the message source, or its flow, contains a CXF inbound message processor.
     *
     * @param messageSource the message source to inspect.
     * @return true if it is a wsdl source type
     */
    public static boolean isWsdlSourceType(GatewayMessageSource messageSource)
    {
        // The source's own processors are checked first; the flow's processors are consulted only
        // when those have no match and a flow construct is set.
        return containsCxfInboundMessageProcessor(messageSource.getMessageProcessors()) ||
                (messageSource.getFlowConstruct() != null && containsCxfInboundMessageProcessor(((Flow) messageSource.getFlowConstruct()).getMessageProcessors()));
    }

    private static boolean containsCxfInboundMessageProcessor(List<MessageProcessor> messageProcessorList)
    {
        // A null list counts as having no CXF processor.
        if (messageProcessorList != null) {
            for (MessageProcessor messageProcessor : messageProcessorList)
            {
                // Only a CXF processor reached through the wrapper matches; a bare
                // CxfInboundMessageProcessor in the list does not.
                if ((messageProcessor instanceof FlowConfiguringMessageProcessor) && (((FlowConfiguringMessageProcessor) messageProcessor).getWrappedMessageProcessor() instanceof CxfInboundMessageProcessor))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public static URI getUriFromFlow(FlowConstruct flowConstruct)
    {
        if (flowConstruct instanceof Flow)
        {
            final Flow flow = (Flow) flowConstruct;

            MessageSource source = flow.getMessageSource();
            if (source instanceof ImmutableEndpoint)
            {
                final InboundEndpoint inboundEndpoint = (InboundEndpoint) source;
                // An endpoint with no endpoint URI yields null rather than failing.
                return inboundEndpoint.getEndpointURI() != null ? inboundEndpoint.getEndpointURI().getUri() : null;
            }
            else if (source instanceof HttpListener)
            {
                // Listener sources have no endpoint URI, so the URI is rebuilt from the listener.
                return GatewayMessageSource.buildListenerUri((HttpListener) source);
            }
        }
        // Reached for non-Flow constructs and for sources that are neither endpoints nor HTTP
        // listeners.
        return null;
    }


}
