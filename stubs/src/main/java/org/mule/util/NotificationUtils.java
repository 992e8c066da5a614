// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.util;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.mule.api.processor.DefaultMessageProcessorPathElement;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.processor.MessageProcessorContainer;
import org.mule.api.processor.MessageProcessorPathElement;

/** Processor paths of a flow construct: /flow/child/..., one element per processor by its position. */
public class NotificationUtils
{
    /** A container whose processors take no element of their own but sit right under the parent's. */
    public interface PathSkip
    {
    }

    public static void addMessageProcessorPathElements(List<? extends MessageProcessor> processors, MessageProcessorPathElement parent)
    {
        if (processors == null)
        {
            return;
        }
        int index = 0;
        for (MessageProcessor processor : processors)
        {
            if (processor instanceof PathSkip)
            {
                ((MessageProcessorContainer) processor).addMessageProcessorPathElements(parent);
                continue;
            }
            MessageProcessorPathElement child = new DefaultMessageProcessorPathElement(processor, String.valueOf(index++));
            parent.addChild(child);
            if (processor instanceof MessageProcessorContainer)
            {
                ((MessageProcessorContainer) processor).addMessageProcessorPathElements(child);
            }
        }
    }

    public static FlowMap buildPathResolver(MessageProcessorPathElement element)
    {
        FlowMap map = new FlowMap();
        map.add(element, "");
        return map;
    }

    public static class FlowMap
    {
        private final Map<MessageProcessor, String> paths = new IdentityHashMap<MessageProcessor, String>();

        private void add(MessageProcessorPathElement element, String parentPath)
        {
            String path = parentPath + "/" + element.getName();
            if (element.getMessageProcessor() != null)
            {
                paths.put(element.getMessageProcessor(), path);
            }
            for (MessageProcessorPathElement child : element.getChildren())
            {
                add(child, path);
            }
        }

        public String resolvePath(MessageProcessor processor)
        {
            return paths.get(processor);
        }
    }
}
