// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.streaming;

import java.util.NoSuchElementException;

import org.mule.api.Closeable;

public interface Consumer<T> extends Closeable, ProvidesTotalHint
{
    T consume() throws NoSuchElementException;

    boolean isConsumed();
}
