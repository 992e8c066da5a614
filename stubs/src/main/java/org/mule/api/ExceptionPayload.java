// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api;

import java.io.Serializable;

public interface ExceptionPayload extends Serializable
{
    Throwable getException();
}
