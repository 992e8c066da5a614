// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.transport.http.i18n;

import org.mule.config.i18n.Message;
import org.mule.config.i18n.MessageFactory;

public final class HttpMessages
{
    private HttpMessages()
    {
    }

    public static Message basicFilterCannotHandleHeader(String header)
    {
        return MessageFactory.createStaticMessage("Basic authentication cannot handle the Authorization header: " + header);
    }
}
