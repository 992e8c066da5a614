// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.config.spring.parsers;

import java.util.HashSet;
import java.util.Set;

import org.mule.config.spring.parsers.assembly.BeanAssembler;
import org.mule.config.spring.parsers.generic.AutoIdUtils;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.StringUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * The generic parser: attributes become bean properties (hyphen-case to camelCase, {@code x-ref} a
 * reference to the bean named by its value), {@code name} names the bean and is otherwise ignored,
 * and the subclass decides whether the bean is registered on its own or set on its parent.
 */
public abstract class AbstractMuleBeanDefinitionParser implements MuleDefinitionParser
{
    public static final String ATTRIBUTE_NAME = "name";
    public static final String ATTRIBUTE_CLASS = "class";

    private final Set<String> ignored = new HashSet<String>();
    private final Set<String> flags = new HashSet<String>();
    private ParserContext parserContext;
    protected Class<?> beanClass;
    protected boolean singleton = true;

    protected AbstractMuleBeanDefinitionParser(Class<?> beanClass)
    {
        this.beanClass = beanClass;
        ignored.add(ATTRIBUTE_NAME);
    }

    @Override
    public MuleDefinitionParser addIgnored(String attribute)
    {
        ignored.add(attribute);
        return this;
    }

    @Override
    public MuleDefinitionParser removeIgnored(String attribute)
    {
        ignored.remove(attribute);
        return this;
    }

    @Override
    public MuleDefinitionParser addBeanFlag(String flag)
    {
        flags.add(flag);
        return this;
    }

    protected Class<?> getBeanClass(Element element)
    {
        return beanClass;
    }

    public String getBeanName(Element element)
    {
        String name = element.getAttribute(ATTRIBUTE_NAME);
        return StringUtils.hasText(name) ? name : AutoIdUtils.uniqueValue(element.getLocalName());
    }

    protected ParserContext getParserContext()
    {
        return parserContext;
    }

    protected BeanAssembler getBeanAssembler(Element element, BeanDefinitionBuilder builder)
    {
        return new BeanAssembler(builder);
    }

    @Override
    public BeanDefinition parse(Element element, ParserContext parserContext)
    {
        this.parserContext = parserContext;
        BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(getBeanClass(element));
        builder.setScope(singleton ? BeanDefinition.SCOPE_SINGLETON : BeanDefinition.SCOPE_PROTOTYPE);
        doParse(element, parserContext, builder);
        AbstractBeanDefinition definition = builder.getBeanDefinition();
        for (String flag : flags)
        {
            definition.setAttribute(flag, Boolean.TRUE);
        }
        return handle(element, parserContext, builder);
    }

    protected void doParse(Element element, ParserContext parserContext, BeanDefinitionBuilder builder)
    {
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++)
        {
            Attr attribute = (Attr) attributes.item(i);
            String name = attribute.getLocalName() != null ? attribute.getLocalName() : attribute.getName();
            if (ignored.contains(name) || name.startsWith("xmlns") || attribute.getNamespaceURI() != null)
            {
                continue;
            }
            if (name.endsWith("-ref"))
            {
                builder.addPropertyValue(propertyName(name.substring(0, name.length() - 4)), new RuntimeBeanReference(attribute.getValue()));
            }
            else
            {
                builder.addPropertyValue(propertyName(name), attribute.getValue());
            }
        }
        postProcess(parserContext, getBeanAssembler(element, builder), element);
    }

    public void postProcess(ParserContext parserContext, BeanAssembler assembler, Element element)
    {
    }

    /** Registers the bean or sets it on its parent; returns its definition. */
    protected abstract BeanDefinition handle(Element element, ParserContext parserContext, BeanDefinitionBuilder builder);

    protected BeanDefinition register(Element element, ParserContext parserContext, AbstractBeanDefinition definition)
    {
        parserContext.getRegistry().registerBeanDefinition(getBeanName(element), definition);
        return definition;
    }

    public static String propertyName(String attribute)
    {
        StringBuilder name = new StringBuilder();
        boolean upper = false;
        for (char c : attribute.toCharArray())
        {
            if (c == '-')
            {
                upper = true;
            }
            else
            {
                name.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return name.toString();
    }
}
