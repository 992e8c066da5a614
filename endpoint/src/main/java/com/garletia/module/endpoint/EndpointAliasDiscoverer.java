package com.garletia.module.endpoint;

import java.util.Set;

/**
 * Aliases depend on the environment as well as the URI. getPreferredAlias may return null when
 * there is no alias, and the composite relies on that.
 */
public interface EndpointAliasDiscoverer
{
    /**
     * Retrieves the list of aliases given an URI based on the environment.
     *
     * @param uri used to calculate the aliases.
     * @return a unordered set of strings representing all the aliases possible for that URI within this environment.
     */
    public Set<String> getAliasesFor(String uri);

    /**
     * Selects a preferred alias for a given URI based on the environment.
     *
     * @param uri used to calculate an alias for.
     * @return the preferred alias within this environment.
     */
    public String getPreferredAlias(String uri);
}
