// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.context.notification;

import org.mule.api.MuleException;
import org.mule.config.i18n.Message;

public class NotificationException extends MuleException
{
    public NotificationException(Message message)
    {
        super(message);
    }
}
