// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.processor;

public interface StageNameSource
{
    String getName();
}
