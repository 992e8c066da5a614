// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.streaming;

public interface ProvidesTotalHint
{
    /** How many items there are, or -1 when unknown. */
    int size();
}
