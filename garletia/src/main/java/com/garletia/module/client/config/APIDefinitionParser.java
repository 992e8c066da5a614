/*
 * Turns each api element into a root bean definition for AutoDiscoverySourceMetadata. Attribute
 * values become property values, so the bean's setters receive them, and the flow is wired by bean
 * reference. Optional attributes are copied only when present, so the bean's own defaults survive.
 */
package com.garletia.module.client.config;

import com.garletia.module.autodiscovery.AutoDiscoverySourceMetadata;

import org.mule.config.spring.parsers.generic.AutoIdUtils;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/**
 * The {@code api} element: declares the API that the flow named by flowRef serves, for
 * auto-discovery on the platform.
 */
public class APIDefinitionParser implements BeanDefinitionParser
{

    @Override
    public BeanDefinition parse(Element element, ParserContext parserContext)
    {
        AutoIdUtils.ensureUniqueId(element, element.getLocalName());
        BeanDefinitionBuilder builder = BeanDefinitionBuilder.rootBeanDefinition(AutoDiscoverySourceMetadata.class);
        // DOM getAttribute returns an empty string for a missing attribute, so these three
        // properties are always set, possibly to "".
        builder.addPropertyValue("name", element.getAttribute("apiName"));
        builder.addPropertyValue("version", element.getAttribute("version"));
        // A runtime reference is resolved when the bean is created, so flowRef must name a bean in
        // the same context.
        builder.addPropertyValue("flow", new RuntimeBeanReference(element.getAttribute("flowRef")));
        // Absent attributes leave the defaults in place, such as create true and an empty tag
        // list. A tags string goes to setTags for splitting.
        for (String attribute : new String[] {"description", "tags", "create", "raml"})
        {
            if (element.hasAttribute(attribute))
            {
                builder.addPropertyValue(attribute, element.getAttribute(attribute));
            }
        }
        return builder.getBeanDefinition();
    }
}
