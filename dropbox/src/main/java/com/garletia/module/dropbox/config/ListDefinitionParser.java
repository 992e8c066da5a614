/*
 * Turns a dropbox:list element into a prototype ListMessageProcessor attached to the enclosing
 * flow.
 */
package com.garletia.module.dropbox.config;

import com.garletia.module.dropbox.processors.ListMessageProcessor;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/**
 * Bean Definition Parser for handling <code><dropbox:list></code> elements.
 *
 */
public class ListDefinitionParser
    extends AbstractDefinitionParser
{

    public BeanDefinition parse(Element element, ParserContext parserContext)
    {
        // The bean is flagged no-recurse, so child elements of dropbox:list are not parsed as
        // beans.
        return parseProcessor(element, parserContext, ListMessageProcessor.class, "path");
    }

}
