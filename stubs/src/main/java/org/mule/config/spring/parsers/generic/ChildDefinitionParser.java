// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.config.spring.parsers.generic;

import org.mule.config.spring.parsers.AbstractMuleBeanDefinitionParser;
import org.mule.config.spring.parsers.assembly.BeanAssembler;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/** A bean set on its parent through the setter property (collected when the parent takes several). */
public class ChildDefinitionParser extends AbstractMuleBeanDefinitionParser
{
    private final String setterProperty;

    public ChildDefinitionParser(String setterProperty, Class<?> beanClass)
    {
        super(beanClass);
        this.setterProperty = setterProperty;
    }

    protected void checkElementNameUnique(Element element)
    {
    }

    @Override
    protected BeanDefinition handle(Element element, ParserContext parserContext, BeanDefinitionBuilder builder)
    {
        checkElementNameUnique(element);
        Class<?> beanClass = getBeanClass(element);
        if (element.hasAttribute(ATTRIBUTE_NAME) && beanClass != null && BeanUtils.getPropertyDescriptor(beanClass, ATTRIBUTE_NAME) != null
            && BeanUtils.getPropertyDescriptor(beanClass, ATTRIBUTE_NAME).getWriteMethod() != null)
        {
            // a child that has a name property (a step, a batch execute) takes its name attribute
            builder.addPropertyValue(ATTRIBUTE_NAME, element.getAttribute(ATTRIBUTE_NAME));
        }
        BeanDefinition parent = parserContext.getContainingBeanDefinition();
        if (parent == null)
        {
            return register(element, parserContext, builder.getBeanDefinition());
        }
        BeanAssembler.insert(parent, setterProperty, builder.getBeanDefinition());
        return builder.getBeanDefinition();
    }
}
