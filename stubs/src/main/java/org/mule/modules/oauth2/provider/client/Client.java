// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.modules.oauth2.provider.client;

import java.util.List;

import org.mule.modules.oauth2.provider.Constants;
import org.mule.modules.oauth2.provider.processor.ClientSecretCredentials;

/** A client of the OAuth2 provider, as a client store gives it. */
public abstract class Client
{
    public abstract String getClientId();

    public abstract boolean isSecretRequired();

    public abstract String getClientName();

    public String getDescription()
    {
        return null;
    }

    public abstract ClientType getType();

    public abstract boolean isValidRedirectUri(String redirectUri);

    public List<String> getRedirectUris()
    {
        return null;
    }

    public void setRedirectUris(List<String> redirectUris)
    {
    }

    public abstract boolean isGrantTypeAuthorized(Constants.RequestGrantType grantType);

    public abstract boolean isAuthenticatedBy(ClientSecretCredentials credentials);
}
