// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.util;

public final class Preconditions
{
    private Preconditions()
    {
    }

    public static void checkArgument(boolean condition, String message)
    {
        if (!condition)
        {
            throw new IllegalArgumentException(message);
        }
    }

    public static void checkState(boolean condition, String message)
    {
        if (!condition)
        {
            throw new IllegalStateException(message);
        }
    }
}
