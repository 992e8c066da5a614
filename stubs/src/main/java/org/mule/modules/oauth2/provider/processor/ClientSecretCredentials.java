// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.modules.oauth2.provider.processor;

/** The client id and secret a token request came with. */
public class ClientSecretCredentials
{
    private final String clientId;
    private final String clientSecret;

    public ClientSecretCredentials(String clientId, String clientSecret)
    {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public String getClientId()
    {
        return clientId;
    }

    public String getClientSecret()
    {
        return clientSecret;
    }
}
