/*
 * Serializes any object to bytes and back with pooled Kryo instances, borrowing one per call and
 * returning it in finally even when the call fails. The compression mode's compressor wraps the
 * byte stream in both directions, so both ends need the same mode. setMuleContext must run before
 * the first call, because the pool creates instances lazily from the context's class loader.
 */
package com.garletia.module.serialization.kryo.internal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.pool.KryoPool;
import com.garletia.module.serialization.kryo.internal.compression.KryoCompressionMode;
import com.garletia.module.serialization.kryo.internal.compression.KryoCompressor;

import org.mule.api.MuleContext;
import org.mule.api.context.MuleContextAware;
import org.mule.api.serialization.ObjectSerializer;
import org.mule.api.serialization.SerializationException;
import org.mule.config.i18n.MessageFactory;
import org.mule.util.store.DeserializationPostInitialisable;
import org.objenesis.strategy.StdInstantiatorStrategy;

/**
 * An {@link ObjectSerializer} based on Kryo. The bytes go through the {@link KryoCompressor}
 * of the {@link KryoCompressionMode}; classes are resolved with the context's execution
 * class loader, and objects need neither be {@link java.io.Serializable} nor have a no-arg
 * constructor. A {@link DeserializationPostInitialisable} object gets the context after it is read.
 */
public class KryoObjectSerializer implements ObjectSerializer, MuleContextAware
{

    /**
     * Soft references let pooled instances be reclaimed under memory pressure, after which the
     * pool calls createKryo again.
     */
    private final KryoPool pool = new KryoPool.Builder(this::createKryo).softReferences().build();
    private final KryoCompressionMode compressionMode;
    private MuleContext muleContext;

    public KryoObjectSerializer()
    {
        this(KryoCompressionMode.NONE);
    }

    public KryoObjectSerializer(KryoCompressionMode compressionMode)
    {
        this.compressionMode = compressionMode;
    }

    /**
     * Creates each pooled {@link Kryo} instance (Kryo is not thread safe).
     */
    protected Kryo createKryo()
    {
        Kryo kryo = new Kryo();
        // A null muleContext throws NullPointerException here; each instance keeps the class
        // loader that was current when it was created.
        kryo.setClassLoader(muleContext.getExecutionClassLoader());
        // Kryo tries a no-arg constructor first and falls back to Objenesis, which creates objects
        // without calling any constructor.
        kryo.setInstantiatorStrategy(new Kryo.DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
        return kryo;
    }

    @Override
    public byte[] serialize(Object object)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Kryo kryo = pool.borrow();
        // Closing the Output at the end of the block flushes it and the compressor stream, so
        // bytes holds the complete result only after the block.
        try (Output output = new Output(compressionMode.getCompressor().compress(bytes)))
        {
            kryo.writeClassAndObject(output, object);
        }
        catch (KryoException e)
        {
            // Only KryoException is wrapped; other runtime exceptions pass through unchanged.
            throw new SerializationException(MessageFactory.createStaticMessage("Could not serialize object of type " + typeOf(object)), e);
        }
        finally
        {
            pool.release(kryo);
        }
        return bytes.toByteArray();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T deserialize(byte[] bytes)
    {
        Object object;
        Kryo kryo = pool.borrow();
        try (Input input = new Input(compressionMode.getCompressor().decompress(new ByteArrayInputStream(bytes))))
        {
            object = kryo.readClassAndObject(input);
        }
        catch (KryoException e)
        {
            throw new SerializationException(MessageFactory.createStaticMessage("Could not deserialize object"), e);
        }
        finally
        {
            pool.release(kryo);
        }
        try
        {
            // Runs after the Kryo instance is released, so a slow or failing init does not hold
            // it.
            DeserializationPostInitialisable.Implementation.init(object, muleContext);
        }
        catch (Exception e)
        {
            throw new SerializationException(MessageFactory.createStaticMessage("Could not initialise deserialized object of type " + typeOf(object)), e);
        }
        // The cast is unchecked, so a wrong target type fails with ClassCastException at the
        // caller's assignment.
        return (T) object;
    }

    private static String typeOf(Object object)
    {
        return object == null ? "null" : object.getClass().getName();
    }

    @Override
    public void setMuleContext(MuleContext muleContext)
    {
        this.muleContext = muleContext;
    }
}
