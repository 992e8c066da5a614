// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.util;

import java.util.Collection;
import java.util.regex.Pattern;

/** An attribute that may hold a wildcard pattern ({@code *} for any text), matched against names. */
public class WildcardAttributeEvaluator
{
    private final String attributeValue;
    private final Pattern pattern;

    public WildcardAttributeEvaluator(String attributeValue)
    {
        if (attributeValue == null)
        {
            throw new IllegalArgumentException("null is not a valid value");
        }
        this.attributeValue = attributeValue;
        StringBuilder regex = new StringBuilder();
        String[] parts = attributeValue.split("\\*", -1);
        for (int i = 0; i < parts.length; i++)
        {
            regex.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
        }
        this.pattern = Pattern.compile(regex.toString());
    }

    public boolean hasWildcards()
    {
        return attributeValue.contains("*");
    }

    /** Calls back with each value that matches the pattern. */
    public void processValues(Collection<String> values, MatchCallback callback)
    {
        for (String value : values)
        {
            if (pattern.matcher(value).matches())
            {
                callback.processMatch(value);
            }
        }
    }

    public interface MatchCallback
    {
        void processMatch(String matchedValue);
    }
}
