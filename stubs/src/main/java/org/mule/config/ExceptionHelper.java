// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.config;

import org.mule.api.MuleException;

public final class ExceptionHelper
{
    private ExceptionHelper()
    {
    }

    /** The deepest MuleException in the cause chain, or null. */
    public static MuleException getRootMuleException(Throwable t)
    {
        MuleException root = null;
        for (Throwable cause = t; cause != null; cause = cause.getCause() == cause ? null : cause.getCause())
        {
            if (cause instanceof MuleException)
            {
                root = (MuleException) cause;
            }
        }
        return root;
    }

    /** The deepest cause. */
    public static Throwable getRootException(Throwable t)
    {
        Throwable root = t;
        while (root != null && root.getCause() != null && root.getCause() != root)
        {
            root = root.getCause();
        }
        return root;
    }
}
