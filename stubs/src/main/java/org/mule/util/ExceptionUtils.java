// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils extends org.apache.commons.lang.exception.ExceptionUtils
{
    /** The stack traces of the exception and its causes, with the class names but without the messages. */
    public static String getFullStackTraceWithoutMessages(Throwable throwable)
    {
        StringWriter text = new StringWriter();
        PrintWriter out = new PrintWriter(text);
        String prefix = "";
        for (Throwable t = throwable; t != null; t = t.getCause() == t ? null : t.getCause())
        {
            out.println(prefix + t.getClass().getName());
            for (StackTraceElement element : t.getStackTrace())
            {
                out.println("\tat " + element);
            }
            prefix = "Caused by: ";
        }
        out.flush();
        return text.toString();
    }
}
