// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.process;

/** A module object that runs operations on itself through a template. */
public interface ProcessAdapter<O>
{
    <T> ProcessTemplate<T, O> getProcessTemplate();
}
