/*
 * Maps an xml-policy element to an XMLThreatProtectionPolicy bean definition by reading limits
 * from two optional child elements rather than from the element itself. The structure child
 * supplies node depth, attribute count and child count, and the values child supplies text,
 * attribute and comment lengths. Each limit that is present is copied as a string property of the
 * same name, while absent children or attributes add nothing. The definition is then flagged so
 * that Mule does not parse those children again as beans.
 */
package com.garletia.module.threat.config;

import com.garletia.module.threat.XMLThreatProtectionPolicy;

import org.mule.config.spring.MuleHierarchicalBeanDefinitionParserDelegate;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.xml.DomUtils;
import org.w3c.dom.Element;

/**
 * Builds a XMLThreatProtectionPolicy configured with the attributes and elements of the XML configuration element
 */
public class XMLPolicyDefinitionParser implements BeanDefinitionParser
{

    @Override
    public BeanDefinition parse(Element element, ParserContext parserContext)
    {
        BeanDefinitionBuilder builder = BeanDefinitionBuilder.rootBeanDefinition(XMLThreatProtectionPolicy.class);

        // Whitespace text also counts as a child node, so the null checks after each lookup below
        // still decide whether a child element exists. Only the first child with each tag name is
        // read.
        if (element.hasChildNodes())
        {
            Element structureElement = DomUtils.getChildElementByTagName(element, "structure");
            if (structureElement != null)
            {
                if (structureElement.hasAttribute("maxNodeDepth"))
                {
                    builder.addPropertyValue("maxNodeDepth", structureElement.getAttribute("maxNodeDepth"));
                }
                if (structureElement.hasAttribute("maxAttributeCountPerElement"))
                {
                    builder.addPropertyValue("maxAttributeCountPerElement", structureElement.getAttribute("maxAttributeCountPerElement"));
                }
                if (structureElement.hasAttribute("maxChildCount"))
                {
                    builder.addPropertyValue("maxChildCount", structureElement.getAttribute("maxChildCount"));
                }
            }

            Element valuesElement = DomUtils.getChildElementByTagName(element, "values");
            if (valuesElement != null)
            {
                if (valuesElement.hasAttribute("maxTextLength"))
                {
                    builder.addPropertyValue("maxTextLength", valuesElement.getAttribute("maxTextLength"));
                }
                if (valuesElement.hasAttribute("maxAttributeLength"))
                {
                    builder.addPropertyValue("maxAttributeLength", valuesElement.getAttribute("maxAttributeLength"));
                }
                if (valuesElement.hasAttribute("maxCommentLength"))
                {
                    builder.addPropertyValue("maxCommentLength", valuesElement.getAttribute("maxCommentLength"));
                }
            }
        }

        // MULE_NO_RECURSE stops Mule's hierarchical delegate from treating structure and values as
        // nested bean elements, since their attributes were already consumed here.
        builder.getBeanDefinition().setAttribute(MuleHierarchicalBeanDefinitionParserDelegate.MULE_NO_RECURSE, Boolean.TRUE);

        return builder.getBeanDefinition();
    }
}
