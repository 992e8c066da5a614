/*
 * Tests the alias discoverers, whose inputs here are system properties, the machine's network
 * interfaces and a local HTTP server. Each test sets the properties it needs, and clearSettings
 * removes them afterwards. It also puts back the metadata URL that was read when the test instance
 * was created, because the Cloudhub test points that URL at its own server.
 */
package com.garletia.module.endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.mule.transport.tcp.TcpPropertyHelper;

import com.sun.net.httpserver.HttpServer;

/**
 * The discoverers' rules: weights, manual alias numbering, the local discoverer's binding rules,
 * host-less URIs and the instance-metadata check.
 */
public class EndpointAliasDiscoverersTestCase
{
    private static final String ANY = "http://0.0.0.0:8080/api";
    /**
     * A manual pair is read from this prefix plus an index plus ".from" and ".to".
     */
    private static final String MANUAL = "anypoint.platform.manual_alias.";
    private final String metadataUrl = System.getProperty(CloudhubEndpointAliasDiscoverer.CH_INSTANCE_METADATA_URL_PROPERTY);

    @After
    public void clearSettings()
    {
        // Clears indexes 0 to 4, the highest that any test sets.
        for (int i = 0; i < 5; i++)
        {
            System.clearProperty(MANUAL + i + ".from");
            System.clearProperty(MANUAL + i + ".to");
        }
        System.clearProperty(CloudhubEndpointAliasDiscoverer.CH_INSTANCE_FULL_DOMAIN_NAME_PROPERTY);
        System.clearProperty(CloudhubEndpointAliasDiscoverer.DISCOVER_CH_ENDPOINT_PROPERTY);
        System.clearProperty(TcpPropertyHelper.BIND_LOCALHOST_TO_ALL_LOCAL_INTERFACES);
        System.setProperty(CloudhubEndpointAliasDiscoverer.CH_INSTANCE_METADATA_URL_PROPERTY, metadataUrl);
    }

    private static void manualAlias(int index, String from, String to)
    {
        System.setProperty(MANUAL + index + ".from", from);
        System.setProperty(MANUAL + index + ".to", to);
    }

    private static CompositeEndpointAliasDiscoverer all()
    {
        // The list order is local, manual, Cloudhub. The preferred alias in the tests is Cloudhub,
        // then manual, then local, so list position does not decide it.
        return new CompositeEndpointAliasDiscoverer(new ArrayList<WeightedEndpointAliasDiscoverer>(Arrays.asList(
            new LocalEndpointAliasDiscoverer(), new ManualAliasDiscoverer(), new CloudhubEndpointAliasDiscoverer())));
    }

    @Test
    public void preferredAliasIsCloudThenManualThenLocalAndAliasesAreTheirUnion()
    {
        System.setProperty(CloudhubEndpointAliasDiscoverer.CH_INSTANCE_FULL_DOMAIN_NAME_PROPERTY, "GW.example.com ");
        manualAlias(0, ANY, "http://manual.example.com/api");
        CompositeEndpointAliasDiscoverer composite = all();
        Set<String> local = new LocalEndpointAliasDiscoverer().getAliasesFor(ANY);

        Set<String> union = new HashSet<String>(local);
        union.addAll(Arrays.asList("http://gw.example.com/api", "http://manual.example.com/api"));
        assertEquals(union, composite.getAliasesFor(ANY));
        assertEquals("http://gw.example.com/api", composite.getPreferredAlias(ANY));
        assertNull(composite.getPreferredAlias("http://api.internal:8080/api"));

        System.clearProperty(CloudhubEndpointAliasDiscoverer.CH_INSTANCE_FULL_DOMAIN_NAME_PROPERTY);
        assertEquals("http://manual.example.com/api", composite.getPreferredAlias(ANY));
        // Without ".to", pair 0 is incomplete, so only the local aliases remain to choose from.
        System.clearProperty(MANUAL + "0.to");
        assertTrue(local.contains(composite.getPreferredAlias(ANY)));
    }

    @Test
    public void manualAliasesAreReadFromZeroUpToTheFirstIncompletePair()
    {
        manualAlias(0, ANY, "http://a/api");
        manualAlias(1, "http://other/api", "http://b/api");
        manualAlias(2, ANY, "http://c/api");
        // Index 1's "from" does not match ANY, so it adds nothing, yet reading continues. Index 3
        // has no ".to", so reading stops there and index 4's alias is never seen, leaving only a
        // and c.
        System.setProperty(MANUAL + "3.from", ANY);
        manualAlias(4, ANY, "http://e/api");
        assertEquals(new HashSet<String>(Arrays.asList("http://a/api", "http://c/api")), new ManualAliasDiscoverer().getAliasesFor(ANY));
    }

    @Test
    public void localAliasesNeedAllInterfacesOrTheTcpProperty() throws Exception
    {
        String uri = "http://localhost:8080/api";
        // A localhost URI has no aliases until the TCP "bind localhost to all interfaces" property
        // is set.
        assertTrue(new LocalEndpointAliasDiscoverer().getAliasesFor(uri).isEmpty());

        System.setProperty(TcpPropertyHelper.BIND_LOCALHOST_TO_ALL_LOCAL_INTERFACES, "true");
        Set<String> aliases = new LocalEndpointAliasDiscoverer().getAliasesFor(uri);
        assertFalse(aliases.contains(uri));
        assertFalse(aliases.contains("http://127.0.0.1:8080/api"));
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
        {
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses()))
            {
                if (address instanceof Inet4Address && !address.isLoopbackAddress())
                {
                    assertTrue(aliases.toString(), aliases.contains("http://" + address.getHostAddress() + ":8080/api"));
                }
            }
        }
    }

    @Test
    public void hostlessUrisHaveNoAliases() throws Exception
    {
        System.setProperty(CloudhubEndpointAliasDiscoverer.CH_INSTANCE_FULL_DOMAIN_NAME_PROPERTY, "gw.example.com");
        CompositeEndpointAliasDiscoverer composite = all();
        assertTrue(composite.getAliasesFor("jms://my_queue").isEmpty());
        assertNull(composite.getPreferredAlias("jms://my_queue"));
        assertTrue(new EndpointAliasCache(composite, 1, TimeUnit.MINUTES).get("file:///tmp/in").isEmpty());
    }

    @Test
    public void cloudhubInstanceOnlyWhenTheMetadataCheckAnswers200() throws Exception
    {
        // status is the code the handler will answer, and it is switched between checks. asked
        // counts how many checks reached the server.
        final AtomicInteger status = new AtomicInteger(200);
        final AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system pick a free port, which getAddress().getPort() then reports.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/latest/meta-data/instance-id", exchange -> {
            asked.incrementAndGet();
            // A response length of -1 sends the headers with no body, so only the status matters.
            exchange.sendResponseHeaders(status.get(), -1);
            exchange.close();
        });
        server.start();
        try
        {
            System.setProperty(CloudhubEndpointAliasDiscoverer.CH_INSTANCE_METADATA_URL_PROPERTY,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/latest/meta-data/instance-id");
            assertTrue(CloudhubEndpointAliasDiscoverer.isCloudhubInstance());
            status.set(404);
            assertFalse(CloudhubEndpointAliasDiscoverer.isCloudhubInstance());
            // With discovery set to "false", the check answers false without asking the server.
            // The count therefore stays at 2: one request for the 200 answer and one for the 404.
            System.setProperty(CloudhubEndpointAliasDiscoverer.DISCOVER_CH_ENDPOINT_PROPERTY, "false");
            assertFalse(CloudhubEndpointAliasDiscoverer.isCloudhubInstance());
            assertEquals(2, asked.get());
        }
        finally
        {
            // A delay of 0 stops the server at once.
            server.stop(0);
        }
    }
}
