/*
 * Copies an existing inbound endpoint's configuration and, on disposal, also removes the registry
 * entry keyed "endpoint:" plus this object's hashCode, so that disposed endpoints do not linger in
 * the registry.
 */
package com.garletia.module.endpoint;

import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.endpoint.DefaultInboundEndpoint;

/**
 * Endpoint that remove itself from the registry upon disposal
 */
public class UnregistrableEndpoint extends DefaultInboundEndpoint
{
    public UnregistrableEndpoint(ImmutableEndpoint inboundEndpoint){
        // Every setting of the given endpoint is passed through, so the copy shares its connector,
        // URI, processors, policies and MuleContext.
        super(inboundEndpoint.getConnector(), inboundEndpoint.getEndpointURI(), inboundEndpoint.getName(),
                inboundEndpoint.getProperties(), inboundEndpoint.getTransactionConfig(), inboundEndpoint.isDeleteUnacceptedMessages(), inboundEndpoint.getExchangePattern(),
                inboundEndpoint.getResponseTimeout(), inboundEndpoint.getInitialState(), inboundEndpoint.getEncoding(), inboundEndpoint.getEndpointBuilderName(),
                inboundEndpoint.getMuleContext(), inboundEndpoint.getRetryPolicyTemplate(), inboundEndpoint.getRedeliveryPolicy(),
                inboundEndpoint.getMessageProcessorsFactory(), inboundEndpoint.getMessageProcessors(), inboundEndpoint.getResponseMessageProcessors(), 
                inboundEndpoint.isDisableTransportTransformer(), inboundEndpoint.getMimeType());
    }

    @Override
    public void dispose()
    {
        // The context is captured before super.dispose() runs, and that captured reference is used
        // to reach the registry afterwards.
        MuleContext context = getMuleContext();
        super.dispose();
        try
        {
            // Only an entry registered under exactly this hashCode-based key is removed. A
            // MuleException is swallowed, so dispose still completes after the endpoint itself was
            // disposed.
            context.getRegistry().unregisterEndpoint("endpoint:" + hashCode());
        }
        catch (MuleException e)
        {
            //ignore
        }
    }
}
