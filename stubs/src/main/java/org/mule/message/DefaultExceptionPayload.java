// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.message;

import org.mule.api.ExceptionPayload;

public class DefaultExceptionPayload implements ExceptionPayload
{
    private final Throwable exception;

    public DefaultExceptionPayload(Throwable exception)
    {
        this.exception = exception;
    }

    @Override
    public Throwable getException()
    {
        return exception;
    }
}
