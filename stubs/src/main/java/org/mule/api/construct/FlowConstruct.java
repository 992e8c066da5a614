// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.construct;

import org.mule.api.MuleContext;
import org.mule.api.NamedObject;

public interface FlowConstruct extends NamedObject
{
    MuleContext getMuleContext();
}
