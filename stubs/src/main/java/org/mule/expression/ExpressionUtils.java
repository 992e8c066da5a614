// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.expression;

import org.mule.api.MuleMessage;
import org.mule.api.transport.PropertyScope;

public final class ExpressionUtils
{
    private ExpressionUtils()
    {
    }

    public static Object getProperty(String name, PropertyScope scope, MuleMessage message)
    {
        return message.getProperty(name, scope);
    }
}
