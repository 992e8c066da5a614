package com.garletia.module.serialization.kryo.internal.config;

import org.mule.config.spring.handlers.AbstractMuleNamespaceHandler;

/**
 * Parses the xml DSL for the KryoModule, registering it with
 * the container
 */
public class KryoNamespaceHandler extends AbstractMuleNamespaceHandler
{

    /**
     * {@inheritDoc}
     */
    @Override
    public void init()
    {
        // Binds the serializer element to its parser, which builds a
        // KryoObjectSerializerFactoryBean.
        registerMuleBeanDefinitionParser("serializer", new KryoObjectSerializerDefinitionParser());
    }
}
