/*
 * Registers the parser for this namespace's validate element, which builds a
 * PingFederateMessageProcessor from the element's attributes.
 */
package com.garletia.module.pingfederate.config;

import com.garletia.module.federation.config.FederationMessageProcessorParser;
import com.garletia.module.pingfederate.PingFederateMessageProcessor;

import org.mule.config.spring.handlers.AbstractMuleNamespaceHandler;
import org.mule.config.spring.parsers.MuleDefinitionParser;

public class PingFederateNamespaceHandler extends AbstractMuleNamespaceHandler
{

    @Override
    public void init()
    {
        MuleDefinitionParser parser = new FederationMessageProcessorParser(PingFederateMessageProcessor.class);
        // Stops ignoring the name attribute, so it is applied to the processor instead of being
        // dropped.
        parser.removeIgnored("name");
        registerBeanDefinitionParser("validate", parser);
    }
}
