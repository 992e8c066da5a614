// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.util.concurrent;

import org.mule.api.MuleContext;

public final class ThreadNameHelper
{
    private ThreadNameHelper()
    {
    }

    /** The prefix of an app's thread names: [app]. */
    public static String getPrefix(MuleContext muleContext)
    {
        return muleContext == null || muleContext.getConfiguration() == null ? "" : "[" + muleContext.getConfiguration().getId() + "].";
    }
}
