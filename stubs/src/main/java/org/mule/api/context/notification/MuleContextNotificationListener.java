// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.context.notification;

import org.mule.context.notification.MuleContextNotification;

public interface MuleContextNotificationListener<T extends MuleContextNotification> extends ServerNotificationListener<T>
{
}
