// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.processor;

import java.util.List;

import org.mule.api.lifecycle.Lifecycle;

public interface MessageProcessorChain extends MessageProcessor, Lifecycle, MessageProcessorContainer
{
    List<MessageProcessor> getMessageProcessors();
}
