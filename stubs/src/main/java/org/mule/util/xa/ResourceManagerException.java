// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.util.xa;

import org.mule.config.i18n.Message;

/** A transaction could not begin, commit or roll back. */
public class ResourceManagerException extends Exception
{
    public ResourceManagerException(Message message)
    {
        super(message.getMessage());
    }

    public ResourceManagerException(Message message, Throwable cause)
    {
        super(message.getMessage(), cause);
    }
}
