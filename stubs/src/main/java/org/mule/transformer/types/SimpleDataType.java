// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.transformer.types;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mule.api.transformer.DataType;

public class SimpleDataType<T> implements DataType<T>
{
    private static final Pattern CHARSET = Pattern.compile(";\\s*charset\\s*=\\s*\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE);

    private final Class<T> type;
    private final String mimeType;
    private final String encoding;

    public SimpleDataType(Class<T> type, String mimeType, String encoding)
    {
        this.type = type;
        this.mimeType = mimeType;
        this.encoding = encoding;
    }

    /** The data type a Content-Type header gives: its MIME type and its charset parameter. */
    public static <T> SimpleDataType<T> fromContentType(Class<T> type, String contentType)
    {
        Matcher charset = CHARSET.matcher(contentType);
        return new SimpleDataType<T>(type, contentType.split(";")[0].trim(), charset.find() ? charset.group(1) : null);
    }

    @Override
    public Class<T> getType()
    {
        return type;
    }

    @Override
    public String getMimeType()
    {
        return mimeType;
    }

    @Override
    public String getEncoding()
    {
        return encoding;
    }
}
