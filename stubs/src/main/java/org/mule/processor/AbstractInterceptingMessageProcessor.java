// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.processor;

import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.processor.InterceptingMessageProcessor;
import org.mule.api.processor.MessageProcessor;

public abstract class AbstractInterceptingMessageProcessor implements InterceptingMessageProcessor
{
    protected MessageProcessor next;

    @Override
    public void setListener(MessageProcessor next)
    {
        this.next = next;
    }

    protected MuleEvent processNext(MuleEvent event) throws MuleException
    {
        return next == null || event == null ? event : next.process(event);
    }
}
