// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.transport;

import java.io.Serializable;

/** The payload of a message that carries nothing. */
public final class NullPayload implements Serializable
{
    private static final NullPayload INSTANCE = new NullPayload();

    private NullPayload()
    {
    }

    public static NullPayload getInstance()
    {
        return INSTANCE;
    }

    private Object readResolve()
    {
        return INSTANCE;
    }

    @Override
    public String toString()
    {
        return "{NullPayload}";
    }
}
