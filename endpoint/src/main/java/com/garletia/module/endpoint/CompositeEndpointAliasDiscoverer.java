/*
 * Combines several weighted discoverers into one. The constructor sorts the given list in place by
 * descending weight. getAliasesFor merges the aliases of every discoverer into one set.
 * getPreferredAlias asks each discoverer in sorted order and returns the first non-null answer, or
 * null if none gives one.
 */
package com.garletia.module.endpoint;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CompositeEndpointAliasDiscoverer implements EndpointAliasDiscoverer
{

    /**
     * Discoverers are sorted by weight in reverse order (from higher priority to lower priority).
     */
    private final List<WeightedEndpointAliasDiscoverer> discoverers;

    public CompositeEndpointAliasDiscoverer(List<WeightedEndpointAliasDiscoverer> discoverers)
    {
        this.discoverers = discoverers;
        // The sort reorders the caller's list itself, not a copy, so the caller sees the new
        // order.
        Collections.sort(this.discoverers, new Comparator<WeightedEndpointAliasDiscoverer>()
        {
            @Override
            public int compare(WeightedEndpointAliasDiscoverer discoverer1, WeightedEndpointAliasDiscoverer discoverer2)
            {
                // Subtracting discoverer1's weight from discoverer2's gives descending order; for
                // example, weights 1, 3, 2 become 3, 2, 1.
                return discoverer2.getWeight() - discoverer1.getWeight();
            }
        });

    }

    @Override
    public Set<String> getAliasesFor(String uri)
    {
        Set<String> alias = new HashSet<String>();
        for (EndpointAliasDiscoverer discoverer : discoverers)
        {
            alias.addAll(discoverer.getAliasesFor(uri));
        }
        return alias;
    }

    @Override
    public String getPreferredAlias(String uri)
    {
        String alias = null;
        for (EndpointAliasDiscoverer discoverer : discoverers)
        {
            alias = discoverer.getPreferredAlias(uri);
            if (alias != null)
            {
                break;
            }
        }
        return alias;
    }
}
