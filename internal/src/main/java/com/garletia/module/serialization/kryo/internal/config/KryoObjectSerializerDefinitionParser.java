package com.garletia.module.serialization.kryo.internal.config;

import org.mule.config.spring.parsers.generic.OrphanDefinitionParser;

/**
 * Parser for the {@code serializer} element defined by the {@link KryoNamespaceHandler}.
 *
 * @see {@link KryoObjectSerializerFactoryBean}
 */
final class KryoObjectSerializerDefinitionParser extends OrphanDefinitionParser
{

    public KryoObjectSerializerDefinitionParser()
    {
        super(KryoObjectSerializerFactoryBean.class, true);
        // The name attribute is not copied onto the factory bean as a property.
        addIgnored("name");
    }
}
