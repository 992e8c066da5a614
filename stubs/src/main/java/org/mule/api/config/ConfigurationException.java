// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.config;

import org.mule.api.MuleException;
import org.mule.config.i18n.Message;

public class ConfigurationException extends MuleException
{
    public ConfigurationException(Message message)
    {
        super(message);
    }

    public ConfigurationException(Message message, Throwable cause)
    {
        super(message, cause);
    }
}
