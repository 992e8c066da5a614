// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.process;

import java.util.List;

/** An operation on a module object. */
public interface ProcessCallback<T, O>
{
    T process(O object) throws Exception;

    List<Class> getManagedExceptions();

    boolean isProtected();
}
