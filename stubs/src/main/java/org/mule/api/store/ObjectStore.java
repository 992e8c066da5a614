// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.store;

import java.io.Serializable;

/** Values by key. A missing key on retrieve or remove is an {@link ObjectDoesNotExistException}. */
public interface ObjectStore<T extends Serializable>
{
    boolean contains(Serializable key) throws ObjectStoreException;

    /** A key already present is an {@link ObjectAlreadyExistsException}. */
    void store(Serializable key, T value) throws ObjectStoreException;

    T retrieve(Serializable key) throws ObjectStoreException;

    T remove(Serializable key) throws ObjectStoreException;

    void clear() throws ObjectStoreException;

    boolean isPersistent();
}
