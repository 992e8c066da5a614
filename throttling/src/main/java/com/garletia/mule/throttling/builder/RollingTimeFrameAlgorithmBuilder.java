package com.garletia.mule.throttling.builder;

import com.garletia.mule.throttling.algorithm.RollingTimeFrameAlgorithm;

import java.util.List;

/**
 * Builds {@link RollingTimeFrameAlgorithm}s: a window that ends at each moment.
 */
public class RollingTimeFrameAlgorithmBuilder extends TimeFrameAlgorithmBuilder
{
    @Override
    protected PersistenceAwareThrottlingAlgorithm newAlgorithm(String identifier, List<RateLimit> rateLimits)
    {
        return new RollingTimeFrameAlgorithm(identifier, rateLimits, System::currentTimeMillis);
    }
}
