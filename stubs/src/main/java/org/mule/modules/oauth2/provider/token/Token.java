// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.modules.oauth2.provider.token;

import java.util.Set;

import org.joda.time.Duration;

/** An access token the provider issued. */
public interface Token
{
    Duration getExpiresIn();

    Set<String> getScopes();

    String getClientId();
}
