/*
 * Parses the fixed-time-frame element into a bean definition for FixedTimeFrameAlgorithmBuilder,
 * using the rate-limit parsing it shares with its superclass.
 */
package com.garletia.mule.throttling.config;

import com.garletia.mule.throttling.builder.FixedTimeFrameAlgorithmBuilder;

/**
 * {@code fixed-time-frame-algorithm}: windows one after the other.
 */
public class FixedTimeFrameAlgorithmDefinitionParser extends TimeFrameAlgorithmDefinitionParser
{
    public FixedTimeFrameAlgorithmDefinitionParser()
    {
        super(FixedTimeFrameAlgorithmBuilder.class);
    }
}
