// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.transport;

import java.io.IOException;
import java.io.OutputStream;

import org.mule.api.MuleEvent;

/** A payload that writes itself out. */
public interface OutputHandler
{
    void write(MuleEvent event, OutputStream out) throws IOException;
}
