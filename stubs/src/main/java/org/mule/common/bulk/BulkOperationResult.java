// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.common.bulk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The items of a bulk operation, in the order of its input. */
public final class BulkOperationResult<T> implements Serializable
{
    private final List<BulkItem<T>> items;

    private BulkOperationResult(List<BulkItem<T>> items)
    {
        this.items = Collections.unmodifiableList(items);
    }

    public static <T> BulkOperationResultBuilder<T> builder()
    {
        return new BulkOperationResultBuilder<T>();
    }

    public List<BulkItem<T>> getItems()
    {
        return items;
    }

    public static final class BulkOperationResultBuilder<T>
    {
        private final List<BulkItem<T>> items = new ArrayList<BulkItem<T>>();

        public BulkOperationResultBuilder<T> addItem(BulkItem.BulkItemBuilder<T> item)
        {
            items.add(item.build());
            return this;
        }

        public BulkOperationResult<T> build()
        {
            return new BulkOperationResult<T>(new ArrayList<BulkItem<T>>(items));
        }
    }
}
