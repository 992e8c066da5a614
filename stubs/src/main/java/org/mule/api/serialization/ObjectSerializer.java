// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.serialization;

/** Turns objects into bytes and back. */
public interface ObjectSerializer
{
    byte[] serialize(Object object);

    <T> T deserialize(byte[] bytes);
}
