// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api;

import org.mule.config.i18n.Message;

public abstract class MuleException extends Exception
{
    protected MuleException()
    {
    }

    public MuleException(Message message)
    {
        super(message == null ? null : message.getMessage());
    }

    public MuleException(Message message, Throwable cause)
    {
        super(message == null ? null : message.getMessage(), cause);
    }

    public MuleException(Throwable cause)
    {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    /**
     * Gives the plain message here, where the real one builds a fuller report.
     */
    public String getDetailedMessage()
    {
        return getMessage();
    }
}
