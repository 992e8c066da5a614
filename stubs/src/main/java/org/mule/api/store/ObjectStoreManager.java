// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.store;

import java.io.Serializable;

public interface ObjectStoreManager
{
    /** The store of that name, made on first use; a persistent one keeps its entries in the app's working directory. */
    <T extends ObjectStore<? extends Serializable>> T getObjectStore(String name, boolean isPersistent);
}
