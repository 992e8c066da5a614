/*
 * Supplies fixed-window algorithms to the shared time-frame builder, each reading the system clock
 * in milliseconds, the unit of the limits' periods.
 */
package com.garletia.mule.throttling.builder;

import com.garletia.mule.throttling.algorithm.FixedTimeFrameAlgorithm;

import java.util.List;

/**
 * Builds {@link FixedTimeFrameAlgorithm}s: windows one after the other.
 */
public class FixedTimeFrameAlgorithmBuilder extends TimeFrameAlgorithmBuilder
{
    @Override
    protected PersistenceAwareThrottlingAlgorithm newAlgorithm(String identifier, List<RateLimit> rateLimits)
    {
        return new FixedTimeFrameAlgorithm(identifier, rateLimits, System::currentTimeMillis);
    }
}
