/*
 * Holds a name but does not implement Serializable, which gives serializer tests an object they
 * must reject.
 */
package com.garletia.module.batch.serialization;

public class NotSerializableTestObject
{
    private String name;

    public NotSerializableTestObject(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
