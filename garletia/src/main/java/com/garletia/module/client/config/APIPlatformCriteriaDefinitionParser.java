/*
 * Builds an APIPlatformCriteria bean definition from an api-pointcut element, taking apiName and
 * apiVersion from its attributes.
 */
package com.garletia.module.client.config;

import com.garletia.module.client.pointcut.APIPlatformCriteria;

import org.mule.config.spring.MuleHierarchicalBeanDefinitionParserDelegate;
import org.mule.config.spring.parsers.generic.AutoIdUtils;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class APIPlatformCriteriaDefinitionParser implements BeanDefinitionParser
{

    @Override
    public BeanDefinition parse(Element element, ParserContext parserContext)
    {
        // Gives the element a generated id, based on its local name, when it has none.
        AutoIdUtils.ensureUniqueId(element, element.getLocalName());
        BeanDefinitionBuilder builder = BeanDefinitionBuilder.rootBeanDefinition(APIPlatformCriteria.class);
        builder.addPropertyValue("apiName", element.getAttribute("apiName"));
        builder.addPropertyValue("apiVersion", element.getAttribute("apiVersion"));
        // MULE_NO_REGISTRATION marks the definition so it is not registered as a top-level bean;
        // it is only handed back to the caller.
        builder.getBeanDefinition().setAttribute(MuleHierarchicalBeanDefinitionParserDelegate.MULE_NO_REGISTRATION, true);
        return builder.getBeanDefinition();
    }
}
