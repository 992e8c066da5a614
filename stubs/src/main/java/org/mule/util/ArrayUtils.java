// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.util;

public final class ArrayUtils
{
    private ArrayUtils()
    {
    }

    public static boolean contains(int[] array, int value)
    {
        if (array != null)
        {
            for (int element : array)
            {
                if (element == value)
                {
                    return true;
                }
            }
        }
        return false;
    }
}
