// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.config.spring.parsers.generic;

public class MuleOrphanDefinitionParser extends OrphanDefinitionParser
{
    public MuleOrphanDefinitionParser(Class<?> beanClass, boolean singleton)
    {
        super(beanClass, singleton);
    }
}
