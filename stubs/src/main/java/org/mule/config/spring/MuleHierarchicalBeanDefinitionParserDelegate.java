// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.config.spring;

import org.mule.config.spring.handlers.AbstractMuleNamespaceHandler;
import org.mule.config.spring.parsers.assembly.BeanAssembler;
import org.mule.config.spring.parsers.generic.AutoIdUtils;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.support.BeanDefinitionReaderUtils;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.xml.BeanDefinitionParserDelegate;
import org.springframework.beans.factory.xml.NamespaceHandler;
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

    private boolean isRegistered(BeanDefinition definition)
    {
        BeanDefinitionRegistry registry = getReaderContext().getRegistry();
        for (String name : registry.getBeanDefinitionNames())
        {
            if (registry.getBeanDefinition(name) == definition)
            {
                return true;
            }
        }
        return false;
    }

    /** A child of its parent's namespace that the namespace has no parser for: its parent's parser reads it. */
    private boolean readByParent(Element child, Element parent)
    {
        String namespace = getNamespaceURI(child);
        if (namespace == null || !namespace.equals(getNamespaceURI(parent)))
        {
            return false;
        }
        NamespaceHandler handler = getReaderContext().getNamespaceHandlerResolver().resolve(namespace);
        return handler instanceof AbstractMuleNamespaceHandler && !((AbstractMuleNamespaceHandler) handler).hasParser(getLocalName(child));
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
        if (definition != null && parent == null && !root && !Boolean.TRUE.equals(definition.getAttribute(MULE_NO_REGISTRATION))
            && !isRegistered(definition))
        {
            // A top-level bean its parser returned without registering it: registered under its name.
            String name = element.getAttribute("name");
            getReaderContext().getRegistry().registerBeanDefinition(name.isEmpty() ? AutoIdUtils.uniqueValue(element.getLocalName()) : name, definition);
        }
        // Recursion here depends only on MULE_NO_RECURSE; Mule's delegate also honours flags such
        // as MULE_FORCE_RECURSE and MULE_REPEAT_PARSE, which this stub does not read.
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
                    else if (!readByParent((Element) child, element))
                    {
                        parseCustomElement((Element) child, definition);
                    }
                }
            }
        }
        return definition;
    }
}
