// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.transformer.types;

/** A collection type together with the type of its items. */
public class CollectionDataType<T> extends SimpleDataType<T>
{
    private final Class<?> itemType;

    public CollectionDataType(Class<T> collectionType, Class<?> itemType, String mimeType)
    {
        super(collectionType, mimeType, null);
        this.itemType = itemType;
    }

    public Class<?> getItemType()
    {
        return itemType;
    }

    @Override
    public String toString()
    {
        return "CollectionDataType{type=" + getType().getName() + ", itemType=" + itemType.getName() + "}";
    }
}
