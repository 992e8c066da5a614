// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.store;

import org.mule.api.MuleException;
import org.mule.config.i18n.Message;

public class ObjectStoreException extends MuleException
{
    public ObjectStoreException(Message message)
    {
        super(message);
    }

    public ObjectStoreException(Message message, Throwable cause)
    {
        super(message, cause);
    }
}
