// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.transformer;

import org.mule.api.MuleException;
import org.mule.config.i18n.Message;

public class TransformerException extends MuleException
{
    public TransformerException(Message message)
    {
        super(message);
    }

    public TransformerException(Message message, Throwable cause)
    {
        super(message, cause);
    }
}
