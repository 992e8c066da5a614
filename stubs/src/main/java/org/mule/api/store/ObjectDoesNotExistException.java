// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.store;

import org.mule.config.i18n.Message;

public class ObjectDoesNotExistException extends ObjectStoreException
{
    public ObjectDoesNotExistException(Message message)
    {
        super(message);
    }
}
