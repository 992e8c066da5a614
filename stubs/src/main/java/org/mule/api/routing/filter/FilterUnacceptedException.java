// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.routing.filter;

import org.mule.api.MessagingException;
import org.mule.api.MuleEvent;
import org.mule.api.processor.MessageProcessor;
import org.mule.config.i18n.Message;

public class FilterUnacceptedException extends MessagingException
{
    private final transient Filter filter;

    public FilterUnacceptedException(Message message, MuleEvent event, Filter filter, MessageProcessor failingMessageProcessor)
    {
        super(message, event, failingMessageProcessor);
        this.filter = filter;
    }

    public Filter getFilter()
    {
        return filter;
    }
}
