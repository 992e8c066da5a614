// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.endpoint;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.context.MuleContextAware;
import org.mule.api.endpoint.EndpointURI;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.api.endpoint.InboundEndpoint;
import org.mule.api.endpoint.OutboundEndpoint;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.registry.RegistrationException;

/**
 * Builds the endpoints of an application and registers each under {@code endpoint:<hashCode>}.
 * The app config's {@code inbound-endpoint} and {@code outbound-endpoint} are built by the factory
 * the registry holds under {@value #REGISTRY_KEY} (this one, unless something registers another).
 */
public class DefaultEndpointFactory implements MuleContextAware
{
    public static final String REGISTRY_KEY = "_muleEndpointFactory";

    private MuleContext muleContext;

    /** Builds an app config's endpoint with the factory of the application's registry. */
    public static ImmutableEndpoint build(MuleContext context, String address, boolean inbound) throws MuleException
    {
        DefaultEndpointFactory factory = context.getRegistry().lookupObject(REGISTRY_KEY);
        return inbound ? factory.getInboundEndpoint(address) : factory.getOutboundEndpoint(address);
    }

    public InboundEndpoint getInboundEndpoint(String address) throws MuleException
    {
        return (InboundEndpoint) registerEndpoint(new DefaultInboundEndpoint(null, new EndpointURI(URI.create(address)), address,
            new HashMap<Object, Object>(), null, false, null, 0, null, null, null, muleContext, null, null, null,
            new ArrayList<MessageProcessor>(), new ArrayList<MessageProcessor>(), false, null));
    }

    public OutboundEndpoint getOutboundEndpoint(String address) throws MuleException
    {
        return (OutboundEndpoint) registerEndpoint(new DefaultOutboundEndpoint(null, new EndpointURI(URI.create(address)), address,
            new HashMap<Object, Object>(), null, false, null, 0, null, null, null, muleContext, null, null, new ArrayList<String>(), null,
            new ArrayList<MessageProcessor>(), new ArrayList<MessageProcessor>(), false, null));
    }

    /** Registers the endpoint under {@code endpoint:<hashCode>} and returns it. */
    protected ImmutableEndpoint registerEndpoint(ImmutableEndpoint endpoint) throws RegistrationException
    {
        muleContext.getRegistry().registerObject("endpoint:" + endpoint.hashCode(), endpoint);
        return endpoint;
    }

    @Override
    public void setMuleContext(MuleContext context)
    {
        this.muleContext = context;
    }
}
