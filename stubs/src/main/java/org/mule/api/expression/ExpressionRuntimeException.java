// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.expression;

import org.mule.api.MuleRuntimeException;
import org.mule.config.i18n.Message;

public class ExpressionRuntimeException extends MuleRuntimeException
{
    public ExpressionRuntimeException(Message message)
    {
        super(message);
    }

    public ExpressionRuntimeException(Message message, Throwable cause)
    {
        super(message, cause);
    }
}
