// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.routing.filter;

import org.mule.api.MuleMessage;

public interface Filter
{
    boolean accept(MuleMessage message);
}
