// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.util;

/** Closes a payload that is a stream; anything else is left alone. */
public interface StreamCloserService
{
    void closeStream(Object stream);
}
