// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.config.i18n;

public class MessageFactory
{
    public static Message createStaticMessage(String message)
    {
        return new Message(message);
    }
}
