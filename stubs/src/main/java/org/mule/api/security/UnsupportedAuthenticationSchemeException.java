// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.security;

import org.mule.api.MuleEvent;
import org.mule.config.i18n.Message;

/** Credentials came in a scheme the check does not handle. */
public class UnsupportedAuthenticationSchemeException extends SecurityException
{
    private final transient MuleEvent event;

    public UnsupportedAuthenticationSchemeException(Message message, MuleEvent event)
    {
        super(message);
        this.event = event;
    }

    public MuleEvent getEvent()
    {
        return event;
    }
}
