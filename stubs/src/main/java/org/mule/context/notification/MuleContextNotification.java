// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.context.notification;

import org.mule.api.MuleContext;
import org.mule.api.context.notification.ServerNotification;

public class MuleContextNotification extends ServerNotification
{
    /**
     * Six actions are defined here; the host class also has CONTEXT_INITIALISING and
     * CONTEXT_DISPOSED.
     */
    public static final int CONTEXT_INITIALISED = 102;
    public static final int CONTEXT_STARTING = 103;
    public static final int CONTEXT_STARTED = 104;
    public static final int CONTEXT_STOPPING = 105;
    public static final int CONTEXT_STOPPED = 106;
    public static final int CONTEXT_DISPOSING = 107;

    static
    {
        registerAction("mule context initialised", CONTEXT_INITIALISED);
        registerAction("mule context starting", CONTEXT_STARTING);
        registerAction("mule context started", CONTEXT_STARTED);
        registerAction("mule context stopping", CONTEXT_STOPPING);
        registerAction("mule context stopped", CONTEXT_STOPPED);
        registerAction("mule context disposing", CONTEXT_DISPOSING);
    }

    public MuleContextNotification(MuleContext context, int action)
    {
        super(context, action);
    }

    public MuleContext getMuleContext()
    {
        return (MuleContext) getSource();
    }
}
