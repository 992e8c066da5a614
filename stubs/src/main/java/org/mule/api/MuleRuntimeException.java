// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api;

import org.mule.config.i18n.Message;

public class MuleRuntimeException extends RuntimeException
{
    public MuleRuntimeException(Message message)
    {
        super(message.getMessage());
    }

    public MuleRuntimeException(Message message, Throwable cause)
    {
        super(message.getMessage(), cause);
    }

    public MuleRuntimeException(Throwable cause)
    {
        super(cause);
    }
}
