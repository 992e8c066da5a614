// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.routing;

/** The parts a payload is split into. */
public interface MessageSequence<T>
{
    boolean hasNext();

    T next();
}
