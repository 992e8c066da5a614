// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api;

import org.mule.config.i18n.Message;
import org.mule.config.i18n.MessageFactory;

public class DefaultMuleException extends MuleException
{
    public DefaultMuleException(String message)
    {
        super(MessageFactory.createStaticMessage(message));
    }

    public DefaultMuleException(Message message)
    {
        super(message);
    }

    public DefaultMuleException(String message, Throwable cause)
    {
        super(MessageFactory.createStaticMessage(message), cause);
    }

    public DefaultMuleException(Message message, Throwable cause)
    {
        super(message, cause);
    }

    public DefaultMuleException(Throwable cause)
    {
        super(cause);
    }
}
