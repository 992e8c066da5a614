/*
 * Builds an outbound endpoint as a copy of an existing one, passing nearly every attribute of the
 * source to the superclass constructor, and removes its registry entry when disposed. The copied
 * response properties leave out the correlation id, correlation group size, correlation sequence
 * and session properties. dispose first runs the normal disposal and then unregisters a key built
 * from the object's hash code.
 */
package com.garletia.module.endpoint;

import java.util.ArrayList;
import java.util.List;

import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.config.MuleProperties;
import org.mule.api.endpoint.OutboundEndpoint;
import org.mule.endpoint.DefaultOutboundEndpoint;

/**
 * An outbound endpoint copied from another one that unregisters itself from the registry when it is disposed.
 */
public class AutoUnregistrableOutboundEndpoint extends DefaultOutboundEndpoint
{

    public AutoUnregistrableOutboundEndpoint(OutboundEndpoint outboundEndpoint)
    {
        super(outboundEndpoint.getConnector(), outboundEndpoint.getEndpointURI(), outboundEndpoint.getName(), outboundEndpoint.getProperties(),
                outboundEndpoint.getTransactionConfig(), outboundEndpoint.isDeleteUnacceptedMessages(), outboundEndpoint.getExchangePattern()
                , outboundEndpoint.getResponseTimeout(), outboundEndpoint.getInitialState(), outboundEndpoint.getEncoding(),
                outboundEndpoint.getEndpointBuilderName(), outboundEndpoint.getMuleContext(), outboundEndpoint.getRetryPolicyTemplate(),
                outboundEndpoint.getRedeliveryPolicy(), null, outboundEndpoint.getMessageProcessorsFactory(),
                outboundEndpoint.getMessageProcessors(), outboundEndpoint.getResponseMessageProcessors(),
                outboundEndpoint.isDisableTransportTransformer(), outboundEndpoint.getMimeType());
        // The source's list is copied into a fresh ArrayList, so the removals below never change
        // the source endpoint. The names that remain are appended to this endpoint's own list.
        List<String> responseProperties = new ArrayList<String>(outboundEndpoint.getResponseProperties());
        responseProperties.remove(MuleProperties.MULE_CORRELATION_ID_PROPERTY);
        responseProperties.remove(MuleProperties.MULE_CORRELATION_GROUP_SIZE_PROPERTY);
        responseProperties.remove(MuleProperties.MULE_CORRELATION_SEQUENCE_PROPERTY);
        responseProperties.remove(MuleProperties.MULE_SESSION_PROPERTY);
        getResponseProperties().addAll(responseProperties);
    }

    @Override
    public void dispose()
    {
        // The context is read before super.dispose() runs, so the registry is reached through the
        // context the endpoint held while it was live.
        MuleContext muleContext = getMuleContext();
        super.dispose();
        try
        {
            // The key is "endpoint:" followed by this object's hash code. A MuleException here is
            // swallowed, so dispose still completes.
            muleContext.getRegistry().unregisterEndpoint("endpoint:" + this.hashCode());
        }
        catch (MuleException e)
        {
            //Ignored
        }
    }
}
