/*
 * Turns a dropbox:delete element into a prototype DeleteMessageProcessor inserted into the
 * enclosing flow in document order.
 */
package com.garletia.module.dropbox.config;

import com.garletia.module.dropbox.processors.DeleteMessageProcessor;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/**
 * Bean Definition Parser for handling <code><dropbox:delete></code> elements.
 *
 */
public class DeleteDefinitionParser
    extends AbstractDefinitionParser
{

    public BeanDefinition parse(Element element, ParserContext parserContext)
    {
        // path is copied as the attribute's raw text, alongside config-ref and accessTokenId.
        return parseProcessor(element, parserContext, DeleteMessageProcessor.class, "path");
    }

}
