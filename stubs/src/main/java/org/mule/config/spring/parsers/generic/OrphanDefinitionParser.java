// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.config.spring.parsers.generic;

import org.mule.config.spring.parsers.AbstractMuleBeanDefinitionParser;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/** A bean of its own, registered under its name. */
public class OrphanDefinitionParser extends AbstractMuleBeanDefinitionParser
{
    public OrphanDefinitionParser(Class<?> beanClass, boolean singleton)
    {
        super(beanClass);
        this.singleton = singleton;
    }

    public OrphanDefinitionParser(boolean singleton)
    {
        this(null, singleton);
    }

    @Override
    protected BeanDefinition handle(Element element, ParserContext parserContext, BeanDefinitionBuilder builder)
    {
        return register(element, parserContext, builder.getBeanDefinition());
    }
}
