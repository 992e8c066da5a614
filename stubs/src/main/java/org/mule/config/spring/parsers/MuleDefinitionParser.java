// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.config.spring.parsers;

import org.springframework.beans.factory.xml.BeanDefinitionParser;

public interface MuleDefinitionParser extends BeanDefinitionParser
{
    MuleDefinitionParser addIgnored(String attribute);

    MuleDefinitionParser removeIgnored(String attribute);

    MuleDefinitionParser addBeanFlag(String flag);
}
