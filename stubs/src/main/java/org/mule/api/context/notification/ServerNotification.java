// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.context.notification;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ServerNotification implements Serializable
{
    public static final String EVENT_NAME = "ServerNotification";
    private static final Map<Integer, String> ACTION_NAMES = new ConcurrentHashMap<Integer, String>();

    protected int action;
    protected transient Object source;

    public ServerNotification(Object source, int action)
    {
        this.source = source;
        this.action = action;
    }

    public int getAction()
    {
        return action;
    }

    public Object getSource()
    {
        return source;
    }

    public String getActionName()
    {
        return getActionName(action);
    }

    /**
     * Silently overwrites a number that is already registered, where the real class throws for a
     * repeated name or number.
     */
    protected static synchronized void registerAction(String name, int action)
    {
        ACTION_NAMES.put(action, name);
    }

    public static String getActionName(int action)
    {
        String name = ACTION_NAMES.get(action);
        return name != null ? name : String.valueOf(action);
    }
}
