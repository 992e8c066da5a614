// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Files that hold a Java-serialized object, written whole or not at all. */
public final class FileUtils
{
    private FileUtils()
    {
    }

    /** A name that is safe as a file name. */
    public static String encodeName(String name)
    {
        try
        {
            return URLEncoder.encode(name, "UTF-8").replace("*", "%2A");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public static void writeObject(File file, Object object) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes))
        {
            out.writeObject(object);
        }
        file.getParentFile().mkdirs();
        File temporary = new File(file.getParentFile(), file.getName() + ".tmp");
        Files.write(temporary.toPath(), bytes.toByteArray());
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Reads an object with the context class loader, so that the app's classes resolve. */
    public static Object readObject(File file) throws IOException, ClassNotFoundException
    {
        return SerializationUtils.readObject(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
    }

    /** Deletes a file, if there is one, without failing. */
    public static boolean deleteQuietly(File file)
    {
        return file != null && file.delete();
    }

    /** Deletes a file or a folder with its content. */
    public static void deleteTree(File file)
    {
        File[] children = file.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
