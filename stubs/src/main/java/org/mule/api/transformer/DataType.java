// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.transformer;

import java.io.Serializable;

/** What a payload is: its Java type, and the MIME type and encoding of its content (null when unknown). */
public interface DataType<T> extends Serializable
{
    Class<T> getType();

    String getMimeType();

    String getEncoding();
}
