/*
 * Turns a dropbox:get-link element into a prototype GetLinkMessageProcessor within the enclosing
 * flow.
 */
package com.garletia.module.dropbox.config;

import com.garletia.module.dropbox.processors.GetLinkMessageProcessor;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/**
 * Bean Definition Parser for handling <code><dropbox:get-link></code> elements.
 *
 */
public class GetLinkDefinitionParser
    extends AbstractDefinitionParser
{

    public BeanDefinition parse(Element element, ParserContext parserContext)
    {
        // shortUrl is passed as text and, unlike download-file's delete, gets no default when
        // absent.
        return parseProcessor(element, parserContext, GetLinkMessageProcessor.class, "path", "shortUrl");
    }

}
