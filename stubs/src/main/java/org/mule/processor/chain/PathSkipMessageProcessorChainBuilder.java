// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.processor.chain;

import org.mule.api.MuleException;
import org.mule.api.processor.MessageProcessorChain;
import org.mule.api.processor.MessageProcessorPathElement;
import org.mule.util.NotificationUtils;

/** Builds a chain that takes no path element of its own: its processors sit right under its owner's. */
public class PathSkipMessageProcessorChainBuilder extends DefaultMessageProcessorChainBuilder
{
    @Override
    public MessageProcessorChain build() throws MuleException
    {
        return new PathSkipChain();
    }

    private class PathSkipChain extends DefaultMessageProcessorChain implements NotificationUtils.PathSkip
    {
        PathSkipChain()
        {
            super(processors);
        }

        @Override
        public void addMessageProcessorPathElements(MessageProcessorPathElement pathElement)
        {
            NotificationUtils.addMessageProcessorPathElements(getMessageProcessors(), pathElement);
        }
    }
}
