// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.context;

import org.mule.api.MuleContext;

public interface MuleContextAware
{
    void setMuleContext(MuleContext context);
}
