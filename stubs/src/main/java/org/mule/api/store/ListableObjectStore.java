// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.store;

import java.io.Serializable;
import java.util.List;

public interface ListableObjectStore<T extends Serializable> extends ObjectStore<T>
{
    List<Serializable> allKeys() throws ObjectStoreException;
}
