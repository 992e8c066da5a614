package com.garletia.module.endpoint;

/**
 * Specific type of {@link EndpointAliasDiscoverer} that has weights so it could be configured less or more important
 */
public interface WeightedEndpointAliasDiscoverer extends EndpointAliasDiscoverer
{
    /**
     * Gets the relative importance of this {@link EndpointAliasDiscoverer}
     *
     * @return the weight of this discoverer
     */
    public int getWeight();
}
