package com.garletia.module.throttling.config;

import com.garletia.module.throttling.Throttle;

import org.mule.config.spring.parsers.generic.ChildDefinitionParser;

/**
 * The {@code throttle} processor of a flow. Its {@code policy} child becomes the throttle's policy
 * builder, and reads the throttle's {@code id} and {@code policyName} as the applied policy's.
 */
public class ThrottleDefinitionParser extends ChildDefinitionParser {
    public ThrottleDefinitionParser() {
        super("messageProcessor", Throttle.class);
        addIgnored("id");
        addIgnored("policyName");
    }
}
