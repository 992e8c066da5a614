// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.util;

public final class UUID
{
    private UUID()
    {
    }

    public static String getUUID()
    {
        return java.util.UUID.randomUUID().toString();
    }
}
