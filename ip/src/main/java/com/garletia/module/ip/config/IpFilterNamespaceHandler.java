/*
 * Registers the IP module's XML elements with Mule. The filter element builds an IpFilter, while
 * whitelist and blacklist build policies passed to its ipFilterPolicy property.
 */
package com.garletia.module.ip.config;

import com.garletia.module.ip.IpFilter;

import org.mule.config.spring.handlers.AbstractMuleNamespaceHandler;
import org.mule.config.spring.parsers.specific.MessageFilterDefinitionParser;

public class IpFilterNamespaceHandler extends AbstractMuleNamespaceHandler
{
    @Override
    public void init()
    {
        // The ip element gets no bean definition of its own from this handler.
        registerIgnoredElement(IpDefinitionParser.IP_ELEMENT);
        MessageFilterDefinitionParser parser  = new MessageFilterDefinitionParser(IpFilter.class);
        // Ignoring the address attribute keeps it from being mapped onto IpFilter as a property.
        parser.addIgnored(IpDefinitionParser.IP_ADDRESS_ATTRIBUTE);
        registerBeanDefinitionParser("filter", parser);

        registerBeanDefinitionParser("whitelist", new IpWhitelistDefininitionParser("ipFilterPolicy"));
        registerBeanDefinitionParser("blacklist", new IpBlacklistDefinitionParser("ipFilterPolicy"));
    }
}
