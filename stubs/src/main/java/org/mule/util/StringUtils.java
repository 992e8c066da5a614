// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtils extends org.apache.commons.lang.StringUtils
{
    /** Splits on any of the delimiter characters, trims each part and drops empty ones; null gives an empty array. */
    public static String[] splitAndTrim(String string, String delimiters)
    {
        if (string == null)
        {
            return new String[0];
        }
        List<String> parts = new ArrayList<String>();
        for (String part : split(string, delimiters))
        {
            if (isNotBlank(part))
            {
                parts.add(part.trim());
            }
        }
        return parts.toArray(new String[parts.size()]);
    }
}
