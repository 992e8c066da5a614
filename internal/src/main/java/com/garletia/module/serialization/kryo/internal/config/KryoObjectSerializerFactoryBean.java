/*
 * Spring factory that builds a Kryo-based object serializer for a configuration element. It passes
 * the serializer the element's compression mode and the Mule context injected through
 * setMuleContext. Spring calls the setters before getObject, so the serializer sees whatever
 * values are set at that point.
 */
package com.garletia.module.serialization.kryo.internal.config;

import com.garletia.module.serialization.kryo.internal.KryoObjectSerializer;
import com.garletia.module.serialization.kryo.internal.compression.KryoCompressionMode;

import org.mule.api.MuleContext;
import org.mule.api.context.MuleContextAware;
import org.mule.api.serialization.ObjectSerializer;
import org.springframework.beans.factory.FactoryBean;

/**
 * Builds the {@link KryoObjectSerializer} that a {@code serializer} element declares,
 * with the element's compression mode.
 */
public class KryoObjectSerializerFactoryBean implements FactoryBean<ObjectSerializer>, MuleContextAware
{

    /**
     * Stays NONE when the element sets no compression mode.
     */
    private KryoCompressionMode compressionMode = KryoCompressionMode.NONE;
    private MuleContext muleContext;

    @Override
    public ObjectSerializer getObject()
    {
        KryoObjectSerializer serializer = new KryoObjectSerializer(compressionMode);
        // The context is set after construction, so if getObject ran before setMuleContext, the
        // serializer would receive null.
        serializer.setMuleContext(muleContext);
        return serializer;
    }

    @Override
    public Class<?> getObjectType()
    {
        return KryoObjectSerializer.class;
    }

    @Override
    public boolean isSingleton()
    {
        // Spring keeps the one serializer returned by getObject and hands that same instance to
        // every reference.
        return true;
    }

    @Override
    public void setMuleContext(MuleContext muleContext)
    {
        this.muleContext = muleContext;
    }

    public void setCompressionMode(KryoCompressionMode compressionMode)
    {
        this.compressionMode = compressionMode;
    }
}
