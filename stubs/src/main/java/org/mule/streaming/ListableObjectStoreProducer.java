// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.streaming;

/** Named as the logger of the producers that read an object store. */
public class ListableObjectStoreProducer
{
}
