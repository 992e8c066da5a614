// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.security;

import org.mule.api.MuleEvent;
import org.mule.api.security.Authentication;

/** Credentials given with an event: the user name is the principal, the password (as text) the credentials. */
public class DefaultMuleAuthentication implements Authentication
{
    private final MuleCredentials credentials;
    private final transient MuleEvent event;
    private boolean authenticated;

    public DefaultMuleAuthentication(MuleCredentials credentials, MuleEvent event)
    {
        this.credentials = credentials;
        this.event = event;
    }

    @Override
    public Object getPrincipal()
    {
        return credentials.getUsername();
    }

    @Override
    public Object getCredentials()
    {
        return new String(credentials.getPassword());
    }

    @Override
    public void setAuthenticated(boolean authenticated)
    {
        this.authenticated = authenticated;
    }

    @Override
    public boolean isAuthenticated()
    {
        return authenticated;
    }

    @Override
    public MuleEvent getEvent()
    {
        return event;
    }
}
