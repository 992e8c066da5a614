// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.util.store;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.mule.api.MuleRuntimeException;
import org.mule.api.store.ObjectStore;
import org.mule.api.store.ObjectStoreException;
import org.mule.api.store.ObjectStoreManager;
import org.mule.util.FileUtils;

/** The app's object stores by name; persistent ones live in {@code <working dir>/objectstore/<name>}. */
public class MuleObjectStoreManager implements ObjectStoreManager
{
    private final File baseDirectory;
    private final Map<String, ObjectStore<?>> stores = new HashMap<String, ObjectStore<?>>();

    public MuleObjectStoreManager(File baseDirectory)
    {
        this.baseDirectory = baseDirectory;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public synchronized <T extends ObjectStore<? extends Serializable>> T getObjectStore(String name, boolean isPersistent)
    {
        ObjectStore<?> store = stores.get(name);
        if (store == null)
        {
            try
            {
                store = isPersistent ? new FileObjectStore(new File(baseDirectory, FileUtils.encodeName(name))) : new InMemoryObjectStore();
            }
            catch (ObjectStoreException e)
            {
                throw new MuleRuntimeException(e);
            }
            stores.put(name, store);
        }
        return (T) store;
    }
}
