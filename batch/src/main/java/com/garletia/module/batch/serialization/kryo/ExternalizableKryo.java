package com.garletia.module.batch.serialization.kryo;

import java.io.Externalizable;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.serializers.ExternalizableSerializer;

/**
 * A {@link Kryo} that writes {@link Externalizable} objects through their own
 * {@code writeExternal}/{@code readExternal}.
 */
public class ExternalizableKryo extends Kryo
{

    @Override
    @SuppressWarnings("rawtypes")
    public Serializer getDefaultSerializer(Class type)
    {
        if (Externalizable.class.isAssignableFrom(type))
        {
            return new ExternalizableSerializer();
        }
        return super.getDefaultSerializer(type);
    }
}
