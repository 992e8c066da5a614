// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.callback;

import java.util.Map;

/** Hands what a module's message source receives to the flow behind it. */
public interface SourceCallback
{
    Object process() throws Exception;

    Object process(Object payload) throws Exception;

    Object process(Object payload, Map<String, Object> properties) throws Exception;
}
