/*
 * Registers the "validate" element so that its parser builds an OAuth2MessageProcessor. The name
 * attribute is removed from the ignored set, so the parser handles it.
 */
package com.garletia.module.oauth2.config;

import com.garletia.module.federation.config.FederationMessageProcessorParser;
import com.garletia.module.oauth2.OAuth2MessageProcessor;

import org.mule.config.spring.handlers.AbstractMuleNamespaceHandler;
import org.mule.config.spring.parsers.MuleDefinitionParser;

public class OAuth2NamespaceHandler extends AbstractMuleNamespaceHandler {

    public void init() {
        MuleDefinitionParser parser = new FederationMessageProcessorParser(OAuth2MessageProcessor.class);
        parser.removeIgnored("name");
        registerBeanDefinitionParser("validate", parser);
    }
}
