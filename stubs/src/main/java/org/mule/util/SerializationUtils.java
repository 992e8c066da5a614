// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;

/** Java serialization to and from a stream, which is closed afterwards. */
public final class SerializationUtils
{
    private SerializationUtils()
    {
    }

    public static void serialize(Serializable object, OutputStream outputStream)
    {
        try (ObjectOutputStream out = new ObjectOutputStream(outputStream))
        {
            out.writeObject(object);
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Cannot serialize " + object, e);
        }
    }

    /** Reads an object with the context class loader, so that the app's classes resolve. */
    public static Object deserialize(InputStream inputStream)
    {
        try
        {
            return readObject(inputStream);
        }
        catch (IOException | ClassNotFoundException e)
        {
            throw new IllegalStateException("Cannot deserialize", e);
        }
    }

    /** Reads one object from the stream with the context class loader, and closes the stream. */
    static Object readObject(InputStream inputStream) throws IOException, ClassNotFoundException
    {
        final ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try (ObjectInputStream in = new ObjectInputStream(inputStream)
        {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
            {
                try
                {
                    return Class.forName(desc.getName(), false, loader);
                }
                catch (ClassNotFoundException e)
                {
                    return super.resolveClass(desc);
                }
            }
        })
        {
            return in.readObject();
        }
    }
}
