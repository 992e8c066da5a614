/*
 * Turns a client-security-provider element into a singleton OAuth2ClientSecurityProvider bean
 * definition whose apiId and apiVersionId come from the element's attributes.
 */
package com.garletia.module.client.config;

import com.garletia.module.client.oauth2.OAuth2ClientSecurityProvider;

import org.mule.config.spring.MuleHierarchicalBeanDefinitionParserDelegate;
import org.mule.config.spring.parsers.assembly.BeanAssembler;
import org.mule.config.spring.parsers.generic.MuleOrphanDefinitionParser;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class APIPlatformClientSecurityProviderDefinitionParser extends MuleOrphanDefinitionParser
{

    public APIPlatformClientSecurityProviderDefinitionParser()
    {
        super(OAuth2ClientSecurityProvider.class, true);
        // The MULE_NO_RECURSE flag marks the definition so the element's children are not parsed
        // into nested beans.
        addBeanFlag(MuleHierarchicalBeanDefinitionParserDelegate.MULE_NO_RECURSE);
    }

    @Override
    protected void doParse(Element element, ParserContext parserContext, BeanDefinitionBuilder builder)
    {
        // getAttribute returns an empty string for a missing attribute, so the property is set to
        // "" rather than left out.
        builder.addPropertyValue("apiId", element.getAttribute("apiId"));
        builder.addPropertyValue("apiVersionId", element.getAttribute("apiVersionId"));

        BeanAssembler assembler = getBeanAssembler(element, builder);
        postProcess(getParserContext(), assembler, element);
    }
}
