package com.garletia.mule.throttling.builder;

import com.garletia.mule.throttling.algorithm.api.ThrottlingAlgorithm;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;

/**
 * Builds time-frame algorithms over its rate limits and keeps the ones it built. An algorithm is
 * named by the unique identifier followed by the identifier it is built for.
 */
public abstract class TimeFrameAlgorithmBuilder implements PersistenceAwareThrottlingAlgorithmBuilder
{
    private final List<PersistenceAwareThrottlingAlgorithm> algorithms = new CopyOnWriteArrayList<PersistenceAwareThrottlingAlgorithm>();
    private List<RateLimit> rateLimits = new ArrayList<RateLimit>();
    private String algorithmUniqueIdentifier = "";

    @Override
    public ThrottlingAlgorithm build(String identifier, MuleEvent event)
    {
        final PersistenceAwareThrottlingAlgorithm algorithm = newAlgorithm(algorithmUniqueIdentifier + identifier, rateLimits);
        algorithms.add(algorithm);
        return algorithm;
    }

    protected abstract PersistenceAwareThrottlingAlgorithm newAlgorithm(String identifier, List<RateLimit> rateLimits);

    @Override
    public List<PersistenceAwareThrottlingAlgorithm> getCachedAlgorithms()
    {
        return new ArrayList<PersistenceAwareThrottlingAlgorithm>(algorithms);
    }

    public void setRateLimits(List<RateLimit> rateLimits)
    {
        this.rateLimits = rateLimits;
    }

    public void setAlgorithmUniqueIdentifier(String algorithmUniqueIdentifier)
    {
        this.algorithmUniqueIdentifier = algorithmUniqueIdentifier;
    }

    /**
     * The algorithms keep their counts in memory, so they need nothing from the context.
     */
    public void setMuleContext(MuleContext context)
    {
    }
}
