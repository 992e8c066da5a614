package com.garletia.module.dropbox.config;

import com.garletia.module.dropbox.processors.DownloadFileMessageProcessor;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/**
 * Bean Definition Parser for handling <code><dropbox:download-file></code> elements.
 *
 */
public class DownloadFileDefinitionParser
    extends AbstractDefinitionParser
{

    /** delete is false unless the element says otherwise: the processor converts it to a primitive boolean. */
    public BeanDefinition parse(Element element, ParserContext parserContext)
    {
        BeanDefinition definition = parseProcessor(element, parserContext, DownloadFileMessageProcessor.class, "path", "delete");
        if (!element.hasAttribute("delete"))
        {
            definition.getPropertyValues().add("delete", "false");
        }
        return definition;
    }

}
