// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.processor;

import java.util.ArrayList;
import java.util.List;

public class DefaultMessageProcessorPathElement implements MessageProcessorPathElement
{
    private final MessageProcessor messageProcessor;
    private final String name;
    private final List<MessageProcessorPathElement> children = new ArrayList<MessageProcessorPathElement>();

    public DefaultMessageProcessorPathElement(MessageProcessor messageProcessor, String name)
    {
        this.messageProcessor = messageProcessor;
        this.name = name;
    }

    @Override
    public MessageProcessorPathElement addChild(String childName)
    {
        MessageProcessorPathElement child = new DefaultMessageProcessorPathElement(null, childName);
        children.add(child);
        return child;
    }

    @Override
    public void addChild(MessageProcessorPathElement element)
    {
        children.add(element);
    }

    @Override
    public MessageProcessor getMessageProcessor()
    {
        return messageProcessor;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public List<MessageProcessorPathElement> getChildren()
    {
        return children;
    }
}
