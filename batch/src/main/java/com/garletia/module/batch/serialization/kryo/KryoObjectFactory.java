package com.garletia.module.batch.serialization.kryo;

import com.esotericsoftware.kryo.Kryo;

import org.mule.api.MuleContext;
import org.objenesis.strategy.StdInstantiatorStrategy;

/**
 * Builds the {@link Kryo} instances of an application: they resolve classes with the application's
 * execution class loader and need no no-arg constructor.
 */
public class KryoObjectFactory
{

    public Object getInstance(MuleContext muleContext)
    {
        Kryo kryo = new ExternalizableKryo();
        kryo.setClassLoader(muleContext.getExecutionClassLoader());
        kryo.setInstantiatorStrategy(new Kryo.DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
        return kryo;
    }
}
