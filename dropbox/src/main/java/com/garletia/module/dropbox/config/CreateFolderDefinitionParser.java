/*
 * Turns a dropbox:create-folder element into a prototype CreateFolderMessageProcessor added to the
 * enclosing flow's processors.
 */
package com.garletia.module.dropbox.config;

import com.garletia.module.dropbox.processors.CreateFolderMessageProcessor;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/**
 * Bean Definition Parser for handling <code><dropbox:create-folder></code> elements.
 *
 */
public class CreateFolderDefinitionParser
    extends AbstractDefinitionParser
{

    public BeanDefinition parse(Element element, ParserContext parserContext)
    {
        // Only path, config-ref and accessTokenId are carried over; a missing path leaves the
        // property unset.
        return parseProcessor(element, parserContext, CreateFolderMessageProcessor.class, "path");
    }

}
