/*
 * Each test deploys examples/endpoint.xml through AppRunner. registerSources builds one
 * GatewayMessageSource per flow and registers it under GATEWAY_MESSAGE_SOURCE_KEY plus its source
 * URI. All the sources share one alias cache over the local and manual discoverers.
 * GatewayMessageSource.findSourceForUri and findSourceForEvent are then checked against the
 * registry, both while the app runs and after it is closed.
 */
package com.garletia.module.endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.registry.MuleRegistry;
import org.mule.construct.Flow;
import org.mule.endpoint.DefaultEndpointFactory;
import org.mule.module.apikit.AbstractConfiguration;
import org.mule.module.http.api.listener.HttpListener;
import org.mule.tck.AppRunner;

/**
 * Through the launcher and examples/endpoint.xml. The launcher starts the core extension, which
 * puts the module's endpoint factory and URI cache in the app; the gateway entitlement is refused, so
 * the tests register the message sources themselves, as the extension does behind the check.
 */
public class EndpointAliasesTestCase
{
    private static final String CONFIG = "../examples/endpoint.xml";
    /**
     * The manual alias that the example app's listener is expected to have.
     */
    private static final String MANUAL_ALIAS = "http://orders.example.com/orders";

    /** What onMuleContextConfigured does once the entitlement is granted. */
    private static void registerSources(MuleContext context) throws Exception
    {
        // Only the local and manual discoverers are used, with a two-minute cache, so no Cloudhub
        // alias can appear or be preferred.
        EndpointAliasCache cache = new EndpointAliasCache(new CompositeEndpointAliasDiscoverer(new ArrayList<WeightedEndpointAliasDiscoverer>(
            Arrays.asList(new LocalEndpointAliasDiscoverer(), new ManualAliasDiscoverer()))), 2, TimeUnit.MINUTES);
        for (FlowConstruct construct : context.getRegistry().lookupFlowConstructs())
        {
            // The cast assumes that every flow construct in the example app is a Flow.
            Flow flow = (Flow) construct;
            // An inbound endpoint source is wrapped on its own. Any other source is taken to be an
            // HttpListener, which also needs the context, the flow and its processors.
            GatewayMessageSource source = flow.getMessageSource() instanceof UnregistrableEndpoint
                ? new GatewayMessageSource((UnregistrableEndpoint) flow.getMessageSource(), cache)
                : new GatewayMessageSource((HttpListener) flow.getMessageSource(), context, flow, flow.getMessageProcessors(), cache);
            context.getRegistry().registerObject(GatewayMessageSource.GATEWAY_MESSAGE_SOURCE_KEY + source.getSourceURI(), source);
        }
    }

    @Test
    public void listenerOnAllInterfacesHasLocalAndManualAliasesAndPrefersTheManualOne() throws Exception
    {
        try (AppRunner app = new AppRunner(CONFIG, "endpoint.port"))
        {
            registerSources(app.getContext());
            String base = "http://%s:" + app.port("endpoint.port") + "/orders";
            GatewayMessageSource source = app.getContext().getRegistry().lookupObject(GatewayMessageSource.GATEWAY_MESSAGE_SOURCE_KEY + String.format(base, "0.0.0.0"));

            List<String> aliases = source.getAliases();
            assertTrue(aliases.toString(), aliases.contains(MANUAL_ALIAS));
            assertTrue(aliases.toString(), aliases.contains(String.format(base, "localhost")));
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses()))
                {
                    if (address instanceof Inet4Address)
                    {
                        assertTrue(aliases.toString(), aliases.contains(String.format(base, address.getHostAddress())));
                    }
                }
            }
            // A second call returns the very same list, so the aliases are worked out once and
            // kept.
            assertSame(aliases, source.getAliases());
            // With no Cloudhub discoverer, the manual alias is the preferred one.
            assertEquals(MANUAL_ALIAS, source.getPreferredSource());
        }
    }

    @Test
    public void endpointsComeFromTheModulesFactoryAndSourcesAreFoundByUriAliasAndEvent() throws Exception
    {
        // Not try-with-resources, because the registry and context are still queried after close
        // to check the cleanup.
        AppRunner app = new AppRunner(CONFIG, "endpoint.port");
        MuleContext context = app.getContext();
        MuleRegistry registry = context.getRegistry();
        URI listenerUri = URI.create("http://0.0.0.0:" + app.port("endpoint.port") + "/orders");
        final Flow orders = registry.lookupObject("orders");
        Flow intake = registry.lookupObject("order-intake");
        UnregistrableEndpoint inbound = (UnregistrableEndpoint) intake.getMessageSource();
        // The orders flow's first processor is its outbound endpoint, which the module's factory
        // created as an AutoUnregistrableOutboundEndpoint.
        AutoUnregistrableOutboundEndpoint outbound = (AutoUnregistrableOutboundEndpoint) orders.getMessageProcessors().get(0);
        try
        {
            assertEquals("order received: apples", app.get("/orders?item=apples").body);
            // Both endpoints are registered under "endpoint:" plus their hash code while the app
            // runs.
            assertSame(inbound, registry.lookupObject("endpoint:" + inbound.hashCode()));
            assertSame(outbound, registry.lookupObject("endpoint:" + outbound.hashCode()));

            registerSources(context);
            GatewayMessageSource listenerSource = GatewayMessageSource.findSourceForUri(listenerUri, context);
            assertSame(orders, listenerSource.getFlowConstruct());
            assertSame(listenerSource, GatewayMessageSource.findSourceForUri(URI.create(MANUAL_ALIAS), context));
            assertSame(listenerSource, GatewayMessageSource.findSourceForUri(
                URI.create("http://127.0.0.1:" + app.port("endpoint.port") + "/orders/today"), context));
            assertSame(intake, GatewayMessageSource.findSourceForEvent(new DefaultMuleEvent(new DefaultMuleMessage("", context), intake)).getFlowConstruct());

            // An APIkit resource flow has no source: its router's flow stands for it.
            final Flow resource = new Flow("get:/orders", context);
            registry.registerObject("apikit", new AbstractConfiguration()
            {
                @Override
                public FlowConstruct getParentFlow(MuleEvent event)
                {
                    // Only the resource flow is mapped to orders. findSourceForEvent is expected
                    // to use that parent flow to reach the listener's source.
                    return event.getFlowConstruct() == resource ? orders : null;
                }
            });
            assertSame(listenerSource, GatewayMessageSource.findSourceForEvent(new DefaultMuleEvent(new DefaultMuleMessage("", context), resource)));
        }
        finally
        {
            app.close();
        }
        // Closing the app removes the endpoint entries and the registered sources.
        assertNull(registry.lookupObject("endpoint:" + inbound.hashCode()));
        assertNull(registry.lookupObject("endpoint:" + outbound.hashCode()));
        assertNull(GatewayMessageSource.findSourceForUri(listenerUri, context));
    }

    @Test
    public void coreExtensionStartsButTheRefusedEntitlementRegistersNoSource() throws Exception
    {
        try (AppRunner app = new AppRunner(CONFIG, "endpoint.port"))
        {
            MuleRegistry registry = app.getContext().getRegistry();
            // The core extension has replaced the default endpoint factory under its registry key.
            assertTrue(registry.lookupObject(DefaultEndpointFactory.REGISTRY_KEY) instanceof UnregistrableEndpointFactory);
            // With the entitlement refused, no source exists until registerSources adds them.
            assertTrue(registry.lookupObjects(GatewayMessageSource.class).isEmpty());

            registerSources(app.getContext());
            assertTrue(registry.lookupObject("gateway-message-source:http://0.0.0.0:" + app.port("endpoint.port") + "/orders") instanceof GatewayMessageSource);
            assertTrue(registry.lookupObject("gateway-message-source:vm://orders") instanceof GatewayMessageSource);
        }
    }
}
