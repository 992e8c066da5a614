/*
 * Binds each element name of the throttling XML namespace to a Spring bean definition parser, so
 * policy, throttle and the two time-frame algorithm elements become bean definitions while the
 * response and rate-limit elements get no parser of their own.
 */
package com.garletia.module.throttling.config;

import com.garletia.mule.throttling.config.FixedTimeFrameAlgorithmDefinitionParser;
import com.garletia.mule.throttling.config.RollingTimeFrameAlgorithmDefinitionParser;

import org.mule.config.spring.handlers.AbstractMuleNamespaceHandler;

public class ThrottlingNamespaceHandler extends AbstractMuleNamespaceHandler {

    @Override
    public void init() {
        // Response elements need no parser here because the policy parser reads them directly from
        // its children.
        registerIgnoredElement("discard-response");
        registerIgnoredElement("process-response");
        registerIgnoredElement("delay-response");
        registerIgnoredElement("rate-limit");
        registerBeanDefinitionParser("policy", new ThrottlingPolicyDefinitionParser());
        registerBeanDefinitionParser("throttle", new ThrottleDefinitionParser());
        registerBeanDefinitionParser("rolling-time-frame-algorithm", new RollingTimeFrameAlgorithmDefinitionParser());
        registerBeanDefinitionParser("fixed-time-frame-algorithm", new FixedTimeFrameAlgorithmDefinitionParser());
    }

}
