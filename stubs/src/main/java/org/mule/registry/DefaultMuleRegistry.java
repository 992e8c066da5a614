// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.registry;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.context.MuleContextAware;
import org.mule.api.lifecycle.Disposable;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.Startable;
import org.mule.api.registry.MuleRegistry;
import org.mule.api.registry.RegistrationException;
import org.mule.config.i18n.MessageFactory;
import org.mule.api.transformer.DataType;
import org.mule.api.transformer.Transformer;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.types.DataTypeFactory;

/**
 * The application's registry: objects by name in registration order. An object registered gets the
 * context ({@link MuleContextAware}) and its {@code @Inject} fields; once the context is initialised
 * or started, a newly registered object is brought to the same phase.
 */
public class DefaultMuleRegistry implements MuleRegistry
{
    private final Map<String, Object> objects = new LinkedHashMap<String, Object>();
    private final MuleContext muleContext;

    public DefaultMuleRegistry(MuleContext muleContext)
    {
        this.muleContext = muleContext;
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized <T> T lookupObject(String key)
    {
        return (T) objects.get(key);
    }

    @Override
    public <T> T get(String key)
    {
        return lookupObject(key);
    }

    @Override
    public <T> T lookupObject(Class<T> type) throws RegistrationException
    {
        Collection<T> found = lookupObjects(type);
        if (found.size() > 1)
        {
            throw new RegistrationException(MessageFactory.createStaticMessage("More than one object of type " + type.getName() + " registered"));
        }
        return found.isEmpty() ? null : found.iterator().next();
    }

    @Override
    public <T> Collection<T> lookupObjects(Class<T> type)
    {
        return lookupByType(type).values();
    }

    @Override
    public synchronized <T> Map<String, T> lookupByType(Class<T> type)
    {
        Map<String, T> found = new LinkedHashMap<String, T>();
        for (Map.Entry<String, Object> entry : objects.entrySet())
        {
            if (type.isInstance(entry.getValue()))
            {
                found.put(entry.getKey(), type.cast(entry.getValue()));
            }
        }
        return found;
    }

    public Collection<FlowConstruct> lookupFlowConstructs()
    {
        return lookupObjects(FlowConstruct.class);
    }

    @Override
    public synchronized void unregisterEndpoint(String name)
    {
        objects.remove(name);
    }

    @Override
    public Transformer lookupTransformer(DataType<?> source, DataType<?> result) throws TransformerException
    {
        // Transformers are tried in registration order, and the first one whose result type fits
        // and that accepts a compatible source type is returned. The runtime instead asks its
        // transformer resolvers, which weigh the candidates and may build a chain of transformers.
        for (Transformer transformer : lookupObjects(Transformer.class))
        {
            if (DataTypeFactory.isCompatible(result, transformer.getReturnDataType()))
            {
                for (DataType<?> accepted : transformer.getSourceDataTypes())
                {
                    if (DataTypeFactory.isCompatible(accepted, source))
                    {
                        return transformer;
                    }
                }
            }
        }
        throw new TransformerException(MessageFactory.createStaticMessage("No transformer from " + source + " to " + result));
    }

    @Override
    public void registerTransformer(Transformer transformer) throws MuleException
    {
        // The key comes from the transformer's identity hash, so registering the same instance
        // twice replaces the first entry. The runtime registers a transformer under its own name.
        registerObject("_transformer." + System.identityHashCode(transformer), transformer);
    }

    @Override
    public void registerObject(String key, Object value) throws RegistrationException
    {
        synchronized (this)
        {
            objects.put(key, value);
        }
        if (value instanceof MuleContextAware)
        {
            ((MuleContextAware) value).setMuleContext(muleContext);
        }
        try
        {
            if (muleContext.isInitialised())
            {
                inject(value);
                if (value instanceof Initialisable)
                {
                    ((Initialisable) value).initialise();
                }
            }
            if (muleContext.isStarted() && value instanceof Startable)
            {
                ((Startable) value).start();
            }
        }
        catch (MuleException e)
        {
            throw new RegistrationException(MessageFactory.createStaticMessage("Could not register " + key), e);
        }
    }

    @Override
    public Object unregisterObject(String key) throws RegistrationException
    {
        Object removed;
        synchronized (this)
        {
            removed = objects.remove(key);
        }
        if (removed instanceof Disposable)
        {
            ((Disposable) removed).dispose();
        }
        return removed;
    }

    /** A copy of the objects in registration order, for the context's lifecycle. */
    public synchronized List<Object> getObjects()
    {
        return new ArrayList<Object>(objects.values());
    }

    /** Sets the {@code @Inject} fields of the object from the registry, by {@code @Named} name or else by type. */
    public void inject(Object object) throws RegistrationException
    {
        for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass())
        {
            for (Field field : c.getDeclaredFields())
            {
                if (field.isAnnotationPresent(Inject.class))
                {
                    Named named = field.getAnnotation(Named.class);
                    Object value = named != null ? lookupObject(named.value()) : lookupObject(field.getType());
                    if (value == null && MuleContext.class.isAssignableFrom(field.getType()))
                    {
                        value = muleContext;
                    }
                    try
                    {
                        field.setAccessible(true);
                        field.set(object, value);
                    }
                    catch (IllegalAccessException e)
                    {
                        throw new RegistrationException(MessageFactory.createStaticMessage("Could not inject " + field), e);
                    }
                }
            }
        }
    }
}
