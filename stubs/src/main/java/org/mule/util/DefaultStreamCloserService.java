// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.util;

import java.io.Closeable;
import java.io.IOException;

import org.mule.api.util.StreamCloserService;

/** Closes a payload that is a stream or reader; anything else is left alone. */
public class DefaultStreamCloserService implements StreamCloserService
{
    @Override
    public void closeStream(Object stream)
    {
        if (stream instanceof Closeable)
        {
            try
            {
                ((Closeable) stream).close();
            }
            catch (IOException e)
            {
                // closing is best effort
            }
        }
    }
}
