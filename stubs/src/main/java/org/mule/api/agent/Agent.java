// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.agent;

import org.mule.api.NamedObject;
import org.mule.api.lifecycle.Lifecycle;

public interface Agent extends Lifecycle, NamedObject
{
    void setName(String name);

    String getDescription();
}
