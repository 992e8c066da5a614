// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.registry;

import org.mule.api.MuleException;
import org.mule.config.i18n.Message;

public class RegistrationException extends MuleException
{
    public RegistrationException(Message message)
    {
        super(message);
    }

    public RegistrationException(Message message, Throwable cause)
    {
        super(message, cause);
    }
}
