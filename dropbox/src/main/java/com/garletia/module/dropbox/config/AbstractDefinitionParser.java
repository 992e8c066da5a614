package com.garletia.module.dropbox.config;

import org.mule.config.spring.MuleHierarchicalBeanDefinitionParserDelegate;
import org.mule.config.spring.parsers.assembly.BeanAssembler;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/**
 * Base of the module's parsers: attributes onto bean properties, config-ref onto the module object, and
 * an operation's processor into the enclosing flow.
 */
public abstract class AbstractDefinitionParser
    implements BeanDefinitionParser
{

    /** The config named by config-ref becomes the processor's module object. */
    protected void parseConfigRef(Element element, BeanDefinitionBuilder builder)
    {
        if (element.hasAttribute("config-ref"))
        {
            builder.addPropertyReference("moduleObject", element.getAttribute("config-ref"));
        }
    }

    protected void parseProperty(BeanDefinitionBuilder builder, Element element, String attributeName, String propertyName)
    {
        if (element.hasAttribute(attributeName))
        {
            builder.addPropertyValue(propertyName, element.getAttribute(attributeName));
        }
    }

    protected void parseProperty(BeanDefinitionBuilder builder, Element element, String attributeName)
    {
        parseProperty(builder, element, attributeName, attributeName);
    }

    /** The element's children are not parsed as beans of their own. */
    protected void setNoRecurseOnDefinition(BeanDefinition definition)
    {
        definition.setAttribute(MuleHierarchicalBeanDefinitionParserDelegate.MULE_NO_RECURSE, Boolean.TRUE);
    }

    /** Adds the processor to the enclosing flow's processors, in document order. */
    protected void attachProcessorDefinition(ParserContext parserContext, BeanDefinition definition)
    {
        BeanDefinition parent = parserContext.getContainingBeanDefinition();
        if (parent != null)
        {
            BeanAssembler.insert(parent, "messageProcessor", definition);
        }
    }

    /**
     * The parse of an operation element: a prototype of the processor class with config-ref, the given
     * attributes and accessTokenId, attached to the enclosing flow.
     */
    protected BeanDefinition parseProcessor(Element element, ParserContext parserContext, Class<?> processorClass, String... attributes)
    {
        BeanDefinitionBuilder builder = BeanDefinitionBuilder.rootBeanDefinition(processorClass.getName());
        builder.setScope("prototype");
        parseConfigRef(element, builder);
        for (String attribute : attributes)
        {
            parseProperty(builder, element, attribute);
        }
        parseProperty(builder, element, "accessTokenId");
        BeanDefinition definition = builder.getBeanDefinition();
        setNoRecurseOnDefinition(definition);
        attachProcessorDefinition(parserContext, definition);
        return definition;
    }

}
