/*
 * Resolves aliases from numbered pairs of system properties, anypoint.platform.manual_alias.N.from
 * and .N.to, scanned from N = 0. getAliasesFor returns every .to value whose .from equals the
 * given URI exactly, and getPreferredAlias returns one of them.
 */
package com.garletia.module.endpoint;

import java.util.HashSet;
import java.util.Set;

public class ManualAliasDiscoverer implements WeightedEndpointAliasDiscoverer
{
    private static final String ALIAS_PROPERTY_BASE_NAME = "anypoint.platform.manual_alias";
    private static final int MANUAL_ENDPOINT_DISCOVERER_WEIGHT = 2;

    public ManualAliasDiscoverer() { }

    @Override
    public Set<String> getAliasesFor(final String uri)
    {
        final Set<String> aliases = new HashSet<String>();
        boolean avail = true;
        int i = 0;
        // The scan stops at the first index where either property is missing, so with pairs at 0
        // and 2 only index 0 is read.
        while (avail)
        {
            final String uriProperty = System.getProperty(ALIAS_PROPERTY_BASE_NAME + "." + Integer.toString(i) + ".from");
            final String aliasProperty = System.getProperty(ALIAS_PROPERTY_BASE_NAME + "." + Integer.toString(i) + ".to");
            if (uriProperty != null && aliasProperty != null)
            {
                // The string comparison is exact and case-sensitive; uri must be non-null once any
                // pair exists.
                if (uri.equals(uriProperty))
                    aliases.add(aliasProperty);
            }
            else
            {
                avail = false;
            }
            i++;
        }
        return aliases;
    }

    @Override
    public int getWeight()
    {
        return MANUAL_ENDPOINT_DISCOVERER_WEIGHT;
    }

    @Override
    public String getPreferredAlias(final String uri)
    {
        final Set<String> aliases = getAliasesFor(uri);
        // With several matching aliases, the one returned depends on HashSet iteration order.
        return !aliases.isEmpty() ? aliases.iterator().next() : null;
    }
}
