// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.modules.oauth2.provider.token;

import org.mule.api.security.Authentication;

/** What the provider keeps for an access token: the token and the resource owner it was issued for. */
public interface AccessTokenStoreHolder
{
    Token getAccessToken();

    Authentication getResourceOwnerAuthentication();
}
