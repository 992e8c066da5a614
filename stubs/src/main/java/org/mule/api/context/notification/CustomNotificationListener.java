// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.context.notification;

/** Receives the custom notifications fired through the context. */
public interface CustomNotificationListener<T extends ServerNotification> extends ServerNotificationListener<ServerNotification>
{
}
