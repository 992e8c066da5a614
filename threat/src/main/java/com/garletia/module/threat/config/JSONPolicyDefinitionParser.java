/*
 * Turns a json-policy configuration element into a Spring bean definition for
 * JSONThreatProtectionPolicy by copying each of five limit attributes that is present into the
 * property of the same name. The attribute text is passed as a string, and Spring's property
 * binding converts it to the property's type when the bean is created.
 */
package com.garletia.module.threat.config;

import com.garletia.module.threat.JSONThreatProtectionPolicy;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class JSONPolicyDefinitionParser implements BeanDefinitionParser
{
    @Override
    public BeanDefinition parse(Element element, ParserContext parserContext)
    {
        BeanDefinitionBuilder builder = BeanDefinitionBuilder.rootBeanDefinition(JSONThreatProtectionPolicy.class);

        // An absent attribute adds no property value, so that limit keeps whatever the policy
        // object holds after construction. An attribute written with an empty value still counts
        // as present and is copied.
        if (element.hasAttribute("maxContainerDepth"))
        {
            builder.addPropertyValue("maxContainerDepth", element.getAttribute("maxContainerDepth"));
        }
        if (element.hasAttribute("maxObjectEntryCount"))
        {
            builder.addPropertyValue("maxObjectEntryCount", element.getAttribute("maxObjectEntryCount"));
        }
        if (element.hasAttribute("maxObjectEntryNameLength"))
        {
            builder.addPropertyValue("maxObjectEntryNameLength", element.getAttribute("maxObjectEntryNameLength"));
        }
        if (element.hasAttribute("maxArrayElementCount"))
        {
            builder.addPropertyValue("maxArrayElementCount", element.getAttribute("maxArrayElementCount"));
        }
        if (element.hasAttribute("maxStringValueLength"))
        {
            builder.addPropertyValue("maxStringValueLength", element.getAttribute("maxStringValueLength"));
        }

        return builder.getBeanDefinition();
    }

}
