/*
 * Runs the shared serializer contract tests against JavaObjectSerializer and adds one check:
 * serializing an object that does not implement Serializable must raise SerializationException.
 */
package com.garletia.module.batch.serialization;

import com.garletia.module.batch.serialization.exception.SerializationException;

import org.junit.Test;

public class JavaObjectSerializerTestCase extends AbstractObjectSerializerContractTestCase
{
    @Override
    protected void doSetUp() throws Exception
    {
        super.doSetUp();
        // A new serializer is built for every test after super.doSetUp(), so that muleContext is
        // ready to inject.
        serializer = new JavaObjectSerializer();
        serializer.setMuleContext(muleContext);
    }

    @Test(expected = SerializationException.class)
    public void notSerializable() throws Exception
    {
        NotSerializableTestObject test = new NotSerializableTestObject("");

        serializer.serialize(test);
    }
}
