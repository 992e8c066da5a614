// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.modules.oauth2.provider;

import java.util.Set;

public final class Utils
{
    private Utils()
    {
    }

    /** The scopes as one space-separated string. */
    public static String stringifyScopes(Set<String> scopes)
    {
        return scopes == null ? "" : String.join(" ", scopes);
    }
}
