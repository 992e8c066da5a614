// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public final class ClassUtils
{
    private ClassUtils()
    {
    }

    /** A new instance through the constructor whose parameters take the arguments (boxed values fit primitives). */
    public static <T> T instanciateClass(Class<? extends T> clazz, Object... args)
        throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException
    {
        for (Constructor<?> constructor : clazz.getConstructors())
        {
            Class<?>[] types = constructor.getParameterTypes();
            if (types.length == args.length && accepts(types, args))
            {
                return clazz.cast(constructor.newInstance(args));
            }
        }
        throw new NoSuchMethodException("No constructor of " + clazz.getName() + " takes " + args.length + " such arguments");
    }

    private static boolean accepts(Class<?>[] types, Object[] args)
    {
        for (int i = 0; i < types.length; i++)
        {
            Class<?> type = types[i].isPrimitive() ? org.apache.commons.lang.ClassUtils.primitiveToWrapper(types[i]) : types[i];
            if (args[i] == null ? types[i].isPrimitive() : !type.isInstance(args[i]))
            {
                return false;
            }
        }
        return true;
    }
}
