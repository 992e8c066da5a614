// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.context.notification;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mule.api.context.notification.ServerNotification;
import org.mule.api.context.notification.ServerNotificationListener;

/**
 * Delivers notifications synchronously to every listener whose onNotification accepts them.
 */
public class ServerNotificationManager
{
    private final List<ServerNotificationListener<?>> listeners = new CopyOnWriteArrayList<ServerNotificationListener<?>>();

    public void addListener(ServerNotificationListener<?> listener)
    {
        listeners.add(listener);
    }

    public void removeListener(ServerNotificationListener<?> listener)
    {
        listeners.remove(listener);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void fireNotification(ServerNotification notification)
    {
        // This stub finds the listeners for a notification by reflection on each listener's
        // onNotification parameter and typed listener interface, whereas Mule matches them through
        // listener-interface to notification-type mappings registered with addInterfaceToType,
        // which this stub lacks.
        for (ServerNotificationListener listener : listeners)
        {
            if (accepts(listener, notification))
            {
                listener.onNotification(notification);
            }
        }
    }

    private boolean accepts(ServerNotificationListener<?> listener, ServerNotification notification)
    {
        for (Method method : listener.getClass().getMethods())
        {
            if (method.getName().equals("onNotification") && method.getParameterTypes().length == 1 && !method.isBridge()
                && method.getParameterTypes()[0].isInstance(notification))
            {
                return accepted(listener.getClass(), notification);
            }
        }
        return false;
    }

    /** A listener typed on a notification class through its listener interface receives only that class. */
    private boolean accepted(Class<?> type, ServerNotification notification)
    {
        for (Class<?> c = type; c != null; c = c.getSuperclass())
        {
            for (Type itf : c.getGenericInterfaces())
            {
                if (itf instanceof ParameterizedType && ((ParameterizedType) itf).getActualTypeArguments()[0] instanceof Class)
                {
                    Class<?> argument = (Class<?>) ((ParameterizedType) itf).getActualTypeArguments()[0];
                    if (ServerNotification.class.isAssignableFrom(argument) && !argument.isInstance(notification))
                    {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
