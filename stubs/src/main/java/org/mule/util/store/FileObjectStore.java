// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.util.store;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

import org.mule.api.store.ObjectStoreException;
import org.mule.config.i18n.MessageFactory;
import org.mule.util.FileUtils;

/**
 * A persistent store: each entry is a file in the store's directory (the key and the value, Java
 * serialized), read back when the store is opened again, after a restart too.
 */
public class FileObjectStore<T extends Serializable> extends InMemoryObjectStore<T>
{
    private final File directory;

    @SuppressWarnings("unchecked")
    public FileObjectStore(File directory) throws ObjectStoreException
    {
        this.directory = directory;
        File[] files = directory.listFiles();
        if (files != null)
        {
            Arrays.sort(files);
            for (File file : files)
            {
                if (file.getName().endsWith(".tmp"))
                {
                    continue;
                }
                try
                {
                    Object[] entry = (Object[]) FileUtils.readObject(file);
                    entries.put((Serializable) entry[0], (T) entry[1]);
                }
                catch (IOException | ClassNotFoundException e)
                {
                    throw new ObjectStoreException(MessageFactory.createStaticMessage("Could not read " + file), e);
                }
            }
        }
    }

    private File file(Serializable key)
    {
        return new File(directory, FileUtils.encodeName(key.toString()));
    }

    @Override
    public synchronized void store(Serializable key, T value) throws ObjectStoreException
    {
        super.store(key, value);
        try
        {
            FileUtils.writeObject(file(key), new Object[] {key, value});
        }
        catch (IOException e)
        {
            entries.remove(key);
            throw new ObjectStoreException(MessageFactory.createStaticMessage("Could not store " + key), e);
        }
    }

    @Override
    public synchronized T remove(Serializable key) throws ObjectStoreException
    {
        T value = super.remove(key);
        file(key).delete();
        return value;
    }

    @Override
    public synchronized void clear() throws ObjectStoreException
    {
        for (Serializable key : allKeys())
        {
            remove(key);
        }
    }

    @Override
    public boolean isPersistent()
    {
        return true;
    }
}
