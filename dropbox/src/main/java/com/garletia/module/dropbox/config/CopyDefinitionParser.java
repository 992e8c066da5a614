/*
 * Turns a copy element into a prototype bean definition for CopyMessageProcessor. The definition
 * carries the config reference and the from, to and accessTokenId attributes; it is then flagged
 * with setNoRecurseOnDefinition and attached to the parser context as a processor.
 */
package com.garletia.module.dropbox.config;

import com.garletia.module.dropbox.processors.CopyMessageProcessor;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/**
 * Bean Definition Parser for handling <code><dropbox:copy></code> elements.
 *
 */
public class CopyDefinitionParser
    extends AbstractDefinitionParser
{

     public BeanDefinition parse(Element element, ParserContext parserContext)
    {
    	BeanDefinitionBuilder builder = BeanDefinitionBuilder.rootBeanDefinition(CopyMessageProcessor.class.getName());
    	// Prototype scope gives each bean request a new processor, so the from and to values
    	// stored in its fields are never shared between two instances.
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
