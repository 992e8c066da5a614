package com.garletia.module.endpoint;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.mule.transport.tcp.TcpPropertyHelper;

public class LocalEndpointAliasDiscoverer implements WeightedEndpointAliasDiscoverer
{
    private static final Logger LOGGER = Logger.getLogger(LocalEndpointAliasDiscoverer.class);
    private static final int LOCAL_ENDPOINT_DISCOVERER_WEIGHT = 1;
    private static final String LOCALHOST = "localhost";
    private static final String LOCALHOST_IP = "127.0.0.1";
    private static final String BIND_ALL_INTERFACES = "0.0.0.0";
    /**
     * Hosts that getPreferredAlias avoids when it can; bindToAllLocalInterfaces lowercases and
     * trims the host before checking this list.
     */
    private static final List<String> BIND_TO_ALL_INTERFACES_WHEN = Arrays.asList(LOCALHOST, LOCALHOST_IP, BIND_ALL_INTERFACES);

    @Override
    public Set<String> getAliasesFor(String uriString)
    {
        // A HashSet drops duplicates, such as a localhost URI added once per address on Windows,
        // and leaves iteration order unspecified, which getPreferredAlias depends on.
        Set<String> aliases = new HashSet<String>();
        try
        {
            // An unparsable string jumps to the outer catch, and an empty set is returned.
            URI uri = new URI(uriString);

            // Check if binding to no interface or 0.0.0.0
            if (TcpPropertyHelper.isBindingLocalhostToAllLocalInterfaces() || isBindAllInterfacesUri(uri))
            {
                try
                {
                    // In case we do 'bind all interfaces'
                    for (final NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
                    {
                        // Each address can add up to two aliases: one built from its host name and
                        // one built from its literal address.
                        for (final InetAddress inetAddress : Collections.list(ni.getInetAddresses()))
                        {
                            // Add the host name, skipping localhost unless the URI binds to 0.0.0.0
                            if (inetAddress.getHostName() != null 
                                && (!LOCALHOST.equals(inetAddress.getHostName()) || isBindAllInterfacesUri(uri)))
                            {
                                try
                                {
                                    final URI newURI = new URI(uri.getScheme(), uri.getUserInfo(), inetAddress.getHostName(), uri.getPort(), uri.getPath(), uri.getQuery(),
                                                                uri.getFragment());
                                    aliases.add(newURI.toString());
                                }
                                catch (URISyntaxException e)
                                {
                                    // A failure for one address is only logged, and the loop goes
                                    // on with the next address.
                                    LOGGER.error("Unable to create URI", e);
                                }
                            }
                            // Add the host address, skipping 127.0.0.1 unless the URI binds to 0.0.0.0
                            if (inetAddress.getHostAddress() != null
                                    && (!LOCALHOST_IP.equals(inetAddress.getHostAddress()) || isBindAllInterfacesUri(uri)))
                            {
                                try
                                {
                                    final URI newURI = new URI(uri.getScheme(), uri.getUserInfo(), inetAddress.getHostAddress(), uri.getPort(), uri.getPath(),
                                            uri.getQuery(), uri.getFragment());
                                    aliases.add(newURI.toString());

                                    // The OS name is read again for every address; the localhost
                                    // URI it leads to is the same each time, and the set keeps
                                    // only one copy.
                                    final String os = System.getProperty("os.name");
                                    // On Windows, binding to 0.0.0.0 also gets a localhost alias
                                    if (os != null && os.toLowerCase().indexOf("win") >= 0 && isBindAllInterfacesUri(uri))
                                    {
                                        final URI localhostURI = new URI(uri.getScheme(), uri.getUserInfo(), LOCALHOST, uri.getPort(), uri.getPath(), uri.getQuery(),
                                                uri.getFragment());
                                        aliases.add(localhostURI.toString());
                                    }
                                }
                                catch (URISyntaxException e)
                                {
                                    LOGGER.error("Unable to create URI", e);
                                }
                            }
                        }
                    }
                }
                catch (SocketException e)
                {
                    LOGGER.error("Unable query network interfaces", e);
                }
            }
        }
        catch (URISyntaxException use)
        {
            LOGGER.error("Invalid uri format. Reason: " + use.getMessage());
        }

        return aliases;
    }

    @Override
    public int getWeight()
    {
        return LOCAL_ENDPOINT_DISCOVERER_WEIGHT;
    }

    @Override
    public String getPreferredAlias(String uri)
    {
        // With no aliases the loop never runs and null is returned.
        Set<String> aliases = getAliasesFor(uri);
        String preferred = null;
        for (String alias : aliases)
        {
            preferred = alias;
            if (!bindToAllLocalInterfaces(URI.create(alias)))
            {
                break;
            }
        }
        return preferred;
    }

    private boolean isBindAllInterfacesUri(URI uri)
    {
        return uri.getHost() != null && BIND_ALL_INTERFACES.equals(uri.getHost().trim());
    }
    
    private boolean bindToAllLocalInterfaces(URI uri)
    {
        return BIND_TO_ALL_INTERFACES_WHEN.contains(uri.getHost().toLowerCase().trim());
    }
}
