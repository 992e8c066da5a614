// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.serialization;

import org.mule.api.MuleRuntimeException;
import org.mule.config.i18n.Message;

/** An object could not be serialized or deserialized. */
public class SerializationException extends MuleRuntimeException
{
    public SerializationException(Message message, Throwable cause)
    {
        super(message, cause);
    }
}
