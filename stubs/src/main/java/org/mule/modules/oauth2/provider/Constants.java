// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.modules.oauth2.provider;

public final class Constants
{
    private Constants()
    {
    }

    /** The grant types a token request may ask for. */
    public enum RequestGrantType
    {
        AUTHORIZATION_CODE, IMPLICIT, PASSWORD, CLIENT_CREDENTIALS, REFRESH_TOKEN
    }
}
