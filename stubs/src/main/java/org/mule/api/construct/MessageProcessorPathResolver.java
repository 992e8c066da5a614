// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.construct;

import org.mule.api.processor.MessageProcessor;

public interface MessageProcessorPathResolver
{
    String getProcessorPath(MessageProcessor processor);
}
