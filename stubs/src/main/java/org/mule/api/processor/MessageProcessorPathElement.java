// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.processor;

import java.util.List;

/** A node of the tree of processor paths of a flow construct. */
public interface MessageProcessorPathElement
{
    MessageProcessorPathElement addChild(String name);

    void addChild(MessageProcessorPathElement element);

    MessageProcessor getMessageProcessor();

    String getName();

    List<MessageProcessorPathElement> getChildren();
}
