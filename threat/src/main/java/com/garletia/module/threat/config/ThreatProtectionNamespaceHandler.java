/*
 * Registers the parsers for the three elements of the threat-protection namespace, which Spring
 * looks up when it parses those element names.
 */
package com.garletia.module.threat.config;

import com.garletia.module.threat.ThreatProtection;

import org.mule.config.spring.handlers.AbstractMuleNamespaceHandler;
import org.mule.config.spring.parsers.specific.MessageFilterDefinitionParser;

public class ThreatProtectionNamespaceHandler extends AbstractMuleNamespaceHandler
{
    @Override
    public void init()
    {
        this.registerBeanDefinitionParser("json-policy", new JSONPolicyDefinitionParser());
        this.registerBeanDefinitionParser("xml-policy", new XMLPolicyDefinitionParser());
        // The protect element reuses Mule's message filter parser, so it becomes a filter backed
        // by ThreatProtection.
        this.registerBeanDefinitionParser("protect", new MessageFilterDefinitionParser(ThreatProtection.class));
    }
}
