// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.context.notification;

import org.mule.api.context.notification.ServerNotification;

/** A notification a module defines; it reaches the {@code CustomNotificationListener}s. */
public class CustomNotification extends ServerNotification
{
    public CustomNotification(Object message, int action)
    {
        super(message, action);
    }
}
