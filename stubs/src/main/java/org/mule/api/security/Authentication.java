// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.security;

/** Who a request was authenticated as. */
public interface Authentication
{
    Object getPrincipal();

    Object getCredentials();

    void setAuthenticated(boolean authenticated);

    boolean isAuthenticated();

    /** The event the credentials came with. */
    org.mule.api.MuleEvent getEvent();
}
