package com.garletia.mule.throttling.config;

import com.garletia.mule.throttling.builder.RollingTimeFrameAlgorithmBuilder;

/**
 * {@code rolling-time-frame-algorithm}: a window that ends at each moment.
 */
public class RollingTimeFrameAlgorithmDefinitionParser extends TimeFrameAlgorithmDefinitionParser
{
    public RollingTimeFrameAlgorithmDefinitionParser()
    {
        super(RollingTimeFrameAlgorithmBuilder.class);
    }
}
