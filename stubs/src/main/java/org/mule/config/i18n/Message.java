// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.config.i18n;

import java.io.Serializable;

public class Message implements Serializable
{
    private final String message;

    public Message(String message)
    {
        this.message = message;
    }

    public String getMessage()
    {
        return message;
    }

    @Override
    public String toString()
    {
        return message;
    }
}
