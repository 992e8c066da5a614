// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.config.spring.parsers.specific;

import org.mule.config.spring.parsers.generic.ChildDefinitionParser;

/** A message filter in a flow: a message processor of its parent. */
public class MessageFilterDefinitionParser extends ChildDefinitionParser
{
    public MessageFilterDefinitionParser(Class<?> filterClass)
    {
        super("messageProcessor", filterClass);
    }
}
