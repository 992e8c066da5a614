// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.process;

import org.mule.api.MuleEvent;
import org.mule.api.processor.MessageProcessor;

/** Runs a callback with the module object, on behalf of a message processor and its event. */
public interface ProcessTemplate<T, O>
{
    T execute(ProcessCallback<T, O> processCallback, MessageProcessor messageProcessor, MuleEvent event) throws Exception;
}
