// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.lifecycle;

import org.mule.api.MuleException;

public interface Stoppable
{
    void stop() throws MuleException;
}
