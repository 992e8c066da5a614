/*
 * Produces an alias for a local-only endpoint URI by replacing its host with the domain held in
 * the fullDomain system property. It also reports whether the process runs on a CloudHub instance
 * by probing an instance metadata URL over HTTP. getAliasesFor returns an empty set when the
 * property is blank, when the host is not a loopback or bind-all address, or when parsing fails;
 * otherwise the set holds exactly one alias. getPreferredAlias returns that alias or null. The
 * static isCloudhubInstance probe does not depend on the alias methods and is used, when the
 * discoverer list is assembled, to decide whether this discoverer is added at all.
 */
package com.garletia.module.endpoint;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.mule.util.StringUtils;

/**
 * Retrieves Cloud Hub endpoint alias names based on API endpoint.
 * Rules to build an alias:
 * uri host is localhost, 127.0.0.1 or 0.0.0.0.
 * fullDomain system property is set.
 */
public class CloudhubEndpointAliasDiscoverer implements WeightedEndpointAliasDiscoverer
{
    private static final Logger LOGGER = Logger.getLogger(CloudhubEndpointAliasDiscoverer.class);
    /**
     * The composite discoverer uses this weight to order its discoverers, highest weight first.
     */
    private static final int CH_ENDPOINT_DISCOVERER_WEIGHT = 3;

    private static final String LOCAL_HOST_NAME = "localhost";
    private static final String LOCAL_HOST_IP_ADDRESS = "127.0.0.1";
    private static final String BIND_ALL_INTERFACES_HOST = "0.0.0.0";

    public static final String CH_INSTANCE_FULL_DOMAIN_NAME_PROPERTY = "fullDomain";
    private static final String CH_INSTANCE_METADATA_URL = "http://169.254.169.254/latest/meta-data/instance-id";
    /**
     * Setting this system property replaces the metadata URL that isCloudhubInstance probes.
     */
    public static final String CH_INSTANCE_METADATA_URL_PROPERTY = "anypoint.platform.ch_instance_metadata_url";
    private static final int CH_INSTANCE_METADATA_CONNECTION_TIMEOUT_MS = 3000;
    private static final int CH_INSTANCE_METADATA_SO_TIMEOUT_MS = 3000;

    /**
     * Setting this system property can switch the probe off; when the property is absent, the
     * probe runs.
     */
    public static final String DISCOVER_CH_ENDPOINT_PROPERTY = "anypoint.platform.discover_ch_endpoint";

    @Override
    public Set<String> getAliasesFor(String uriString)
    {
        Set<String> aliases = new HashSet<String>();
        String fullDomainName = System.getProperty(CH_INSTANCE_FULL_DOMAIN_NAME_PROPERTY);
        if (StringUtils.isBlank(fullDomainName)){
            if (LOGGER.isDebugEnabled()){
                LOGGER.debug("Failed to determine Cloudhub instance full domain name. Cloudhub configuration is incorrect, or application not running in CH");
            }
            return aliases;
        }

        URI uri = null;
        try
        {
            uri = new URI(uriString);
            // The host is trimmed and lowercased, so "LOCALHOST" also matches. A URI without a
            // host gives an empty string and therefore no alias.
            String hostName = StringUtils.trimToEmpty(uri.getHost()).toLowerCase();

            if (!(LOCAL_HOST_NAME.equals(hostName) || LOCAL_HOST_IP_ADDRESS.equals(hostName) || BIND_ALL_INTERFACES_HOST.equals(hostName)))
            {
                if (LOGGER.isDebugEnabled()){
                    LOGGER.debug("Aliasing is supported for 'localhost', '127.0.0.1' or '0.0.0.0' only. No aliases for endpoint=" + uri.toString());
                }
                return aliases;
            }

            try
            {
                URI newURI = new URI(uri.getScheme(), uri.getUserInfo(), fullDomainName.toLowerCase().trim(), -1, uri.getPath(),
                                     uri.getQuery(), uri.getFragment());

                aliases.add(newURI.toString());
            }
            catch (URISyntaxException e)
            {
                LOGGER.error("Error building alias for endpoint=" + uri.toString(), e);
            }

        }
        catch (URISyntaxException e)
        {
            // This branch handles an input URI that cannot be parsed; the empty set is returned.
            LOGGER.error("Invalid uri format. Reason: " + e.getMessage());
        }
        return aliases;
    }

    @Override
    public int getWeight()
    {
        return CH_ENDPOINT_DISCOVERER_WEIGHT;
    }

    @Override
    public String getPreferredAlias(String uri)
    {
        Set<String> aliases = getAliasesFor(uri);
        if (!aliases.isEmpty())
        {
            // The set holds at most one element, so the iteration order of the HashSet does not
            // matter.
            return aliases.iterator().next();
        }
        return null;
    }

    public static boolean isCloudhubInstance()
    {
        // Boolean.valueOf yields true only for "true", ignoring case, so any other value of the
        // property disables the probe.
        boolean discoverChEndpoint = Boolean.valueOf(System.getProperty(DISCOVER_CH_ENDPOINT_PROPERTY, "true"));
        if (!discoverChEndpoint)
        {
            return false;
        }

        HttpURLConnection connection = null;
        try
        {
            URL url = new URL(System.getProperty(CH_INSTANCE_METADATA_URL_PROPERTY, CH_INSTANCE_METADATA_URL));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Connect and read timeouts are each 3 seconds, which bounds how long the probe blocks
            // when the metadata host does not answer.
            connection.setConnectTimeout(CH_INSTANCE_METADATA_CONNECTION_TIMEOUT_MS);
            connection.setReadTimeout(CH_INSTANCE_METADATA_SO_TIMEOUT_MS);
            connection.connect();
            // Only an HTTP 200 response counts as a CloudHub instance. Any other status, or any
            // exception, yields false.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        catch (Exception e)
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("CloudHub instance check returned message: " + e.getMessage());
            }
            return false;
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

}
