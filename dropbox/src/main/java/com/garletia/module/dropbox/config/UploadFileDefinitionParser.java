/*
 * Converts an upload-file element into a prototype bean definition for UploadFileMessageProcessor.
 * Overwrite, path, filename and accessTokenId are set from the element along with the config
 * reference, and the definition is then flagged and attached.
 */
package com.garletia.module.dropbox.config;

import com.garletia.module.dropbox.processors.UploadFileMessageProcessor;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/**
 * Bean Definition Parser for handling <code><dropbox:upload-file></code> elements.
 *
 */
public class UploadFileDefinitionParser
    extends AbstractDefinitionParser
{

     public BeanDefinition parse(Element element, ParserContext parserContext)
    {
    	BeanDefinitionBuilder builder = BeanDefinitionBuilder.rootBeanDefinition(UploadFileMessageProcessor.class.getName());
    	builder.setScope("prototype");
    parseConfigRef(element, builder);
    parseProperty(builder, element, "overwrite", "overwrite");
    parseProperty(builder, element, "path", "path");
    parseProperty(builder, element, "filename", "filename");
    // accessTokenId uses the shorter overload and passes a single name, where the three calls
    // above each pass two names.
    parseProperty(builder, element, "accessTokenId");
    
   	    BeanDefinition definition = builder.getBeanDefinition();
  		setNoRecurseOnDefinition(definition);
  		attachProcessorDefinition(parserContext, definition);
        return definition;
    }

}
