// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.context.notification;

public interface ServerNotificationListener<T extends ServerNotification>
{
    void onNotification(T notification);
}
