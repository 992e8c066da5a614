/*
 * Turns a dropbox:authorize element into a prototype AuthorizeMessageProcessor in the enclosing
 * flow.
 */
package com.garletia.module.dropbox.config;

import com.garletia.module.dropbox.oauth.AuthorizeMessageProcessor;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/**
 * Bean Definition Parser for handling <code><dropbox:authorize></code> elements.
 *
 */
public class AuthorizeDefinitionParser
    extends AbstractDefinitionParser
{

    public BeanDefinition parse(Element element, ParserContext parserContext)
    {
        // URL attributes left out stay null, so the adapter derives the token URLs from the
        // config's apiUrl and authorizationUrl.
        return parseProcessor(element, parserContext, AuthorizeMessageProcessor.class, "requestTokenUrl", "accessTokenUrl", "authorizationUrl", "redirectUri");
    }

}
