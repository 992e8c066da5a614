/*
 * Turns a dropbox:unauthorize element into a prototype UnauthorizeMessageProcessor in the
 * enclosing flow.
 */
package com.garletia.module.dropbox.config;

import com.garletia.module.dropbox.processors.UnauthorizeMessageProcessor;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/**
 * Bean Definition Parser for handling <code><dropbox:unauthorize></code> elements.
 *
 */
public class UnauthorizeDefinitionParser
    extends AbstractDefinitionParser
{

    public BeanDefinition parse(Element element, ParserContext parserContext)
    {
        // No attribute names are passed, so the bean gets only config-ref as its module object and
        // accessTokenId, when present.
        return parseProcessor(element, parserContext, UnauthorizeMessageProcessor.class);
    }

}
