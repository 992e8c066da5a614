// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.security;

import org.mule.api.security.Authentication;
import org.mule.api.security.SecurityException;

/** A named provider that authenticates credentials. */
public abstract class AbstractSecurityProvider
{
    private final String name;

    protected AbstractSecurityProvider(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public abstract Authentication authenticate(Authentication authentication) throws SecurityException;
}
