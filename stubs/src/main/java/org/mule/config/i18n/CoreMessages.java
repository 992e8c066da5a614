// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.config.i18n;

public class CoreMessages extends MessageFactory
{
    public static Message failedToInvoke(String what)
    {
        return createStaticMessage("Failed to invoke " + what + ".");
    }

    public static Message authDeniedOnEndpoint(java.net.URI uri)
    {
        return createStaticMessage("Authentication denied on endpoint " + uri);
    }
}
