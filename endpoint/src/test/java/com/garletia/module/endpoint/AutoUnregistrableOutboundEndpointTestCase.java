/*
 * Wraps a DefaultOutboundEndpoint and checks that the copy shares the same request and response
 * processor lists. Its response properties drop the Mule correlation-id and session entries and
 * keep "trace", while the wrapped endpoint's own list stays unchanged.
 */
package com.garletia.module.endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.mule.api.config.MuleProperties;
import org.mule.api.endpoint.EndpointURI;
import org.mule.api.processor.MessageProcessor;
import org.mule.endpoint.DefaultOutboundEndpoint;

/** The copy the module's factory registers in place of an outbound endpoint. */
public class AutoUnregistrableOutboundEndpointTestCase
{
    @Test
    public void copyKeepsRequestAndResponseProcessorsAndTakesTheFilteredResponseProperties()
    {
        List<MessageProcessor> request = new ArrayList<MessageProcessor>();
        List<MessageProcessor> response = new ArrayList<MessageProcessor>();
        List<String> properties = Arrays.asList(MuleProperties.MULE_CORRELATION_ID_PROPERTY, "trace", MuleProperties.MULE_SESSION_PROPERTY);
        // The properties go in as a fresh ArrayList, so the last assertion shows that the copy
        // filtered a list of its own and not the endpoint's.
        DefaultOutboundEndpoint endpoint = new DefaultOutboundEndpoint(null, new EndpointURI(URI.create("vm://orders")), "orders",
            new HashMap<Object, Object>(), null, false, null, 0, null, null, null, null, null, null, new ArrayList<String>(properties), null,
            request, response, false, null);

        AutoUnregistrableOutboundEndpoint copy = new AutoUnregistrableOutboundEndpoint(endpoint);
        assertSame(request, copy.getMessageProcessors());
        assertSame(response, copy.getResponseMessageProcessors());
        // Of the three entries, only "trace" survives the filter.
        assertEquals(Arrays.asList("trace"), copy.getResponseProperties());
        assertEquals(properties, endpoint.getResponseProperties());
    }
}
