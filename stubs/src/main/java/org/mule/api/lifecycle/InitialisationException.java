// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.lifecycle;

import org.mule.api.MuleException;
import org.mule.config.i18n.Message;

public class InitialisationException extends MuleException
{
    public InitialisationException(Message message, Initialisable component)
    {
        super(message);
    }

    public InitialisationException(Message message, Throwable cause, Initialisable component)
    {
        super(message, cause);
    }

    public InitialisationException(Throwable cause, Initialisable component)
    {
        super(cause);
    }
}
