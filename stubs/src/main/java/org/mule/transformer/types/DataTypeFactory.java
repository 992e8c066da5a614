// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.transformer.types;

import java.util.Collection;

import org.mule.api.transformer.DataType;

public class DataTypeFactory
{
    public static final DataType<Object> OBJECT = new SimpleDataType<Object>(Object.class, null, null);

    public static <T> DataType<T> create(Class<T> type)
    {
        return new SimpleDataType<T>(type, null, null);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> DataType<T> create(Class<? extends Collection> collectionType, Class<T> itemType, String mimeType)
    {
        return new CollectionDataType(collectionType, itemType, mimeType);
    }

    /**
     * Whether a value of the given data type may be handed where the accepting data type is
     * expected: its class fits, and a collection's item type fits the accepted item type.
     */
    public static boolean isCompatible(DataType<?> accepting, DataType<?> given)
    {
        if (!accepting.getType().isAssignableFrom(given.getType()))
        {
            return false;
        }
        if (accepting instanceof CollectionDataType)
        {
            return given instanceof CollectionDataType
                   && ((CollectionDataType<?>) accepting).getItemType().isAssignableFrom(((CollectionDataType<?>) given).getItemType());
        }
        return true;
    }
}
