// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.transport;

import java.io.Serializable;

public final class PropertyScope implements Serializable
{
    public static final PropertyScope INBOUND = new PropertyScope("inbound");
    public static final PropertyScope INVOCATION = new PropertyScope("invocation");
    public static final PropertyScope SESSION = new PropertyScope("session");
    public static final PropertyScope OUTBOUND = new PropertyScope("outbound");

    private final String scopeName;

    private PropertyScope(String scopeName)
    {
        this.scopeName = scopeName;
    }

    public String getScopeName()
    {
        return scopeName;
    }

    private Object readResolve()
    {
        for (PropertyScope scope : new PropertyScope[] {INBOUND, INVOCATION, SESSION, OUTBOUND})
        {
            if (scope.scopeName.equals(scopeName))
            {
                return scope;
            }
        }
        return this;
    }

    @Override
    public String toString()
    {
        return scopeName;
    }
}
