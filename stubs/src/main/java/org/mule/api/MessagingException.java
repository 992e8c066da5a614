// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api;

import org.mule.api.processor.MessageProcessor;
import org.mule.config.i18n.Message;

public class MessagingException extends MuleException
{
    private transient MuleEvent event;

    public MessagingException(Message message, MuleEvent event)
    {
        super(message);
        this.event = event;
    }

    public MessagingException(Message message, MuleEvent event, Throwable cause)
    {
        super(message, cause);
        this.event = event;
    }

    /**
     * Drops the failing processor, which the real exception keeps and reports.
     */
    public MessagingException(Message message, MuleEvent event, MessageProcessor failingMessageProcessor)
    {
        super(message);
        this.event = event;
    }

    public MessagingException(MuleEvent event, Throwable cause)
    {
        super(cause);
        this.event = event;
    }

    public MuleEvent getEvent()
    {
        return event;
    }

    public void setProcessedEvent(MuleEvent event)
    {
        this.event = event;
    }
}
