/*
 * Registers the parser for the validate element of the OpenAM namespace, which builds
 * OpenAMMessageProcessor beans; name is taken off the parser's ignored list so a name given on the
 * element is no longer ignored.
 */
package com.garletia.module.openam.config;

import com.garletia.module.federation.config.FederationMessageProcessorParser;
import com.garletia.module.openam.OpenAMMessageProcessor;

import org.mule.config.spring.handlers.AbstractMuleNamespaceHandler;
import org.mule.config.spring.parsers.MuleDefinitionParser;

public class OpenAMNamespaceHandler extends AbstractMuleNamespaceHandler
{
    @Override
    public void init()
    {

        MuleDefinitionParser parser = new FederationMessageProcessorParser(OpenAMMessageProcessor.class);
        parser.removeIgnored("name");
        registerBeanDefinitionParser("validate", parser);
    }
}
