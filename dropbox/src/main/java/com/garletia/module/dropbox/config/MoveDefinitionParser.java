/*
 * Builds a prototype bean definition for MoveMessageProcessor from a move element. It copies the
 * config reference and the from, to and accessTokenId attributes before the definition is flagged
 * and attached to the parser context.
 */
package com.garletia.module.dropbox.config;

import com.garletia.module.dropbox.processors.MoveMessageProcessor;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/**
 * Bean Definition Parser for handling <code><dropbox:move></code> elements.
 *
 */
public class MoveDefinitionParser
    extends AbstractDefinitionParser
{

     public BeanDefinition parse(Element element, ParserContext parserContext)
    {
    	BeanDefinitionBuilder builder = BeanDefinitionBuilder.rootBeanDefinition(MoveMessageProcessor.class.getName());
    	// Prototype scope means each request for the bean gets a fresh MoveMessageProcessor, each
    	// holding its own from and to values.
    	builder.setScope("prototype");
    parseConfigRef(element, builder);
    parseProperty(builder, element, "from", "from");
    parseProperty(builder, element, "to", "to");
    parseProperty(builder, element, "accessTokenId");
    
   	    BeanDefinition definition = builder.getBeanDefinition();
  		setNoRecurseOnDefinition(definition);
  		attachProcessorDefinition(parserContext, definition);
        return definition;
    }

}
