// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.security;

import org.mule.api.MuleException;
import org.mule.config.i18n.Message;

/** A failed security check. */
public class SecurityException extends MuleException
{
    public SecurityException(Message message)
    {
        super(message);
    }
}
