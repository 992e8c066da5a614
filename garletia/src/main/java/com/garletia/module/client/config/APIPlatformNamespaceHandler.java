/*
 * Maps each element name of this XML namespace to the parser that builds its bean definition.
 * Spring calls init before parsing the namespace's elements, then routes each element to the
 * parser registered for its name.
 */
package com.garletia.module.client.config;

import com.garletia.module.client.processors.APIPlatformValidateClientMessageProcessor;

import org.mule.config.spring.handlers.AbstractMuleNamespaceHandler;
import org.mule.config.spring.parsers.specific.MessageFilterDefinitionParser;

public class APIPlatformNamespaceHandler extends AbstractMuleNamespaceHandler
{

    @Override
    public void init()
    {
        // validate-client reuses Mule's message-filter parser to wrap
        // APIPlatformValidateClientMessageProcessor as a filter.
        registerBeanDefinitionParser("validate-client", new MessageFilterDefinitionParser(APIPlatformValidateClientMessageProcessor.class));
        registerBeanDefinitionParser("api", new APIDefinitionParser());
        registerBeanDefinitionParser("client-store", new APIPlatformClientStoreDefinitionParser());
        registerBeanDefinitionParser("client-security-provider", new APIPlatformClientSecurityProviderDefinitionParser());
        registerBeanDefinitionParser("sla", new SlaDefinitionParser());
        registerBeanDefinitionParser("sla-based-algorithm", new SLABasedAlgorithmDefinitionParser());
        registerBeanDefinitionParser("api-pointcut", new APIPlatformCriteriaDefinitionParser());
    }
}
