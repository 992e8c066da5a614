// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.streaming;

import org.mule.api.Closeable;

/** Hands out items one by one; null when there are no more. */
public interface Producer<T> extends Closeable, ProvidesTotalHint
{
    T produce();
}
