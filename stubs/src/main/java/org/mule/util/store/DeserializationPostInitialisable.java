// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.util.store;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.mule.api.MuleContext;

/**
 * Marks an object that needs the context again after it was deserialized: it declares
 * {@code initAfterDeserialisation(MuleContext)}, which {@link Implementation#init} calls.
 */
public interface DeserializationPostInitialisable
{
    class Implementation
    {
        /** Calls the object's {@code initAfterDeserialisation(MuleContext)} if it is post-initialisable. */
        public static void init(Object object, MuleContext muleContext) throws Exception
        {
            if (!(object instanceof DeserializationPostInitialisable))
            {
                return;
            }
            for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass())
            {
                try
                {
                    Method method = c.getDeclaredMethod("initAfterDeserialisation", MuleContext.class);
                    method.setAccessible(true);
                    method.invoke(object, muleContext);
                    return;
                }
                catch (NoSuchMethodException e)
                {
                    // declared higher up
                }
                catch (InvocationTargetException e)
                {
                    throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                }
            }
        }
    }
}
