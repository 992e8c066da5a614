package com.garletia.module.dropbox.config;

import com.garletia.module.dropbox.adapters.DropboxConnectorOAuth1Adapter;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/**
 * Bean Definition Parser for handling <code><dropbox:config></code> elements: the module object, an
 * OAuth 1 adapter registered under the config's name, with the consumer key and secret and the base
 * URLs of the service.
 */
public class DropboxConnectorConfigDefinitionParser
    extends AbstractDefinitionParser
{

    public BeanDefinition parse(Element element, ParserContext parserContext)
    {
        BeanDefinitionBuilder builder = BeanDefinitionBuilder.rootBeanDefinition(DropboxConnectorOAuth1Adapter.class.getName());
        parseProperty(builder, element, "consumerKey");
        parseProperty(builder, element, "consumerSecret");
        parseProperty(builder, element, "apiUrl");
        parseProperty(builder, element, "contentUrl");
        parseProperty(builder, element, "authorizationUrl");
        BeanDefinition definition = builder.getBeanDefinition();
        setNoRecurseOnDefinition(definition);
        parserContext.getRegistry().registerBeanDefinition(element.getAttribute("name"), definition);
        return definition;
    }

}
