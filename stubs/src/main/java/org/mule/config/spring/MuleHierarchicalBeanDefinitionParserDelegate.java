// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.config.spring;

import org.mule.config.spring.parsers.assembly.BeanAssembler;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.support.BeanDefinitionReaderUtils;
import org.springframework.beans.factory.xml.BeanDefinitionParserDelegate;
import org.springframework.beans.factory.xml.XmlReaderContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses an element with its namespace's parser, sets a bean that its parser left unattached on the
 * enclosing bean, and then recurses into the element's children unless the bean is flagged
 * {@link #MULE_NO_RECURSE}.
 */
public class MuleHierarchicalBeanDefinitionParserDelegate extends BeanDefinitionParserDelegate
{
    public static final String MULE_NO_RECURSE = "org.mule.config.spring.MuleHierarchicalBeanDefinitionParserDelegate.MULE_NO_RECURSE";
    public static final String MULE_NO_REGISTRATION = "org.mule.config.spring.MuleHierarchicalBeanDefinitionParserDelegate.MULE_NO_REGISTRATION";

    public MuleHierarchicalBeanDefinitionParserDelegate(XmlReaderContext readerContext)
    {
        super(readerContext);
    }

    @Override
    public BeanDefinition parseCustomElement(Element element, BeanDefinition parent)
    {
        BeanDefinition definition = super.parseCustomElement(element, parent);
        if (definition != null && parent != null && !BeanAssembler.contains(parent, definition))
        {
            BeanAssembler.attachByType(parent, definition);
        }
        boolean root = element.getParentNode() instanceof Document;
        if ((definition != null || root) && (definition == null || !Boolean.TRUE.equals(definition.getAttribute(MULE_NO_RECURSE))))
        {
            NodeList children = element.getChildNodes();
            for (int i = 0; i < children.getLength(); i++)
            {
                Node child = children.item(i);
                if (child instanceof Element)
                {
                    if (isDefaultNamespace(child))
                    {
                        BeanDefinitionHolder holder = parseBeanDefinitionElement((Element) child);
                        if (holder != null)
                        {
                            BeanDefinitionReaderUtils.registerBeanDefinition(holder, getReaderContext().getRegistry());
                        }
                    }
                    else
                    {
                        parseCustomElement((Element) child, definition);
                    }
                }
            }
        }
        return definition;
    }
}
