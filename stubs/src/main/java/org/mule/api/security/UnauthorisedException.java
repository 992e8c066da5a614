// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.security;

import org.mule.config.i18n.Message;

/** Credentials are missing or were refused. */
public class UnauthorisedException extends SecurityException
{
    public UnauthorisedException(Message message)
    {
        super(message);
    }
}
