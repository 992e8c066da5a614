// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api;

import org.mule.config.i18n.Message;

public abstract class MuleException extends Exception
{
    private Message i18nMessage;

    protected MuleException()
    {
    }

    public MuleException(Message message)
    {
        super(message == null ? null : message.getMessage());
        this.i18nMessage = message;
    }

    public MuleException(Message message, Throwable cause)
    {
        super(message == null ? null : message.getMessage(), cause);
        this.i18nMessage = message;
    }

    public MuleException(Throwable cause)
    {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    public Message getI18nMessage()
    {
        return i18nMessage;
    }

    public String getDetailedMessage()
    {
        return getMessage();
    }
}
