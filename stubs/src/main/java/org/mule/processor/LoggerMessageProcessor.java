// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.processor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.MuleEvent;

/** The core {@code logger}: logs the message expression (or the message) at the given level. */
public class LoggerMessageProcessor extends AbstractExpressionProcessor
{
    private static final Log LOGGER = LogFactory.getLog(LoggerMessageProcessor.class);
    private String message;
    private String level = "INFO";

    @Override
    public MuleEvent process(MuleEvent event)
    {
        Object text = message == null ? event.getMessage() : resolve(message, event);
        if ("ERROR".equalsIgnoreCase(level))
        {
            LOGGER.error(text);
        }
        else if ("WARN".equalsIgnoreCase(level))
        {
            LOGGER.warn(text);
        }
        else if ("DEBUG".equalsIgnoreCase(level))
        {
            LOGGER.debug(text);
        }
        else
        {
            LOGGER.info(text);
        }
        return event;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public void setLevel(String level)
    {
        this.level = level;
    }
}
