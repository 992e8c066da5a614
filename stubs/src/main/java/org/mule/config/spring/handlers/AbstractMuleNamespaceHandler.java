// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.config.spring.handlers;

import org.mule.config.spring.parsers.MuleDefinitionParser;
import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

public abstract class AbstractMuleNamespaceHandler extends NamespaceHandlerSupport
{
    /** An element that its parent's parser reads itself: parsing it gives nothing. */
    protected void registerIgnoredElement(String name)
    {
        registerBeanDefinitionParser(name, (element, parserContext) -> null);
    }

    /** Whether an element of this name has a parser of its own. */
    public boolean hasParser(String name)
    {
        try
        {
            java.lang.reflect.Field parsers = NamespaceHandlerSupport.class.getDeclaredField("parsers");
            parsers.setAccessible(true);
            return ((java.util.Map<?, ?>) parsers.get(this)).containsKey(name);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    protected MuleDefinitionParser registerMuleBeanDefinitionParser(String name, MuleDefinitionParser parser)
    {
        registerBeanDefinitionParser(name, parser);
        return parser;
    }
}
