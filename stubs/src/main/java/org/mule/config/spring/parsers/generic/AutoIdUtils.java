// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.config.spring.parsers.generic;

import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Element;

public final class AutoIdUtils
{
    private static final AtomicInteger COUNTER = new AtomicInteger();

    private AutoIdUtils()
    {
    }

    public static String uniqueValue(String value)
    {
        return value + "." + COUNTER.incrementAndGet();
    }

    /** Gives the element a unique {@code name} when it has none. */
    public static void ensureUniqueId(Element element, String prefix)
    {
        if (!element.hasAttribute("name") || element.getAttribute("name").isEmpty())
        {
            element.setAttribute("name", uniqueValue(prefix));
        }
    }
}
