/*
 * Changes what the default factory registers: dynamic outbound endpoints are returned without
 * registration, other outbound endpoints are wrapped in AutoUnregistrableOutboundEndpoint, and
 * every other endpoint is wrapped in UnregistrableEndpoint. Each wrapper is then registered by the
 * parent factory.
 */
package com.garletia.module.endpoint;

import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.api.endpoint.OutboundEndpoint;
import org.mule.api.registry.RegistrationException;
import org.mule.endpoint.DefaultEndpointFactory;
import org.mule.endpoint.DynamicOutboundEndpoint;

public class UnregistrableEndpointFactory extends DefaultEndpointFactory
{
	@Override
	protected ImmutableEndpoint registerEndpoint(ImmutableEndpoint endpoint)
			throws RegistrationException
	{
		if(endpoint instanceof OutboundEndpoint)
		{
		    // dynamic outbound endpoints are returned as they are, without registering a copy
		    if(endpoint instanceof DynamicOutboundEndpoint)
            {
		        return endpoint;
            }
			return super.registerEndpoint(new AutoUnregistrableOutboundEndpoint((OutboundEndpoint) endpoint));
		}
		// Any endpoint that is not outbound, which in practice means an inbound one, is copied
		// into an UnregistrableEndpoint before registration.
		return super.registerEndpoint(new UnregistrableEndpoint(endpoint));
	}
}
