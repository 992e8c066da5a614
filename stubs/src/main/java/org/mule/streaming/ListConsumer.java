// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.streaming;

import java.util.Iterator;
import java.util.List;

/** The producer gives pages (lists); their items are handed out one by one. */
public class ListConsumer<T> extends AbstractConsumer<T, List<T>>
{
    private Iterator<T> page;

    public ListConsumer(Producer<List<T>> producer)
    {
        super(producer);
    }

    @Override
    protected T doConsume()
    {
        while (page == null || !page.hasNext())
        {
            List<T> next = producer.produce();
            if (next == null)
            {
                return null;
            }
            page = next.iterator();
        }
        return page.next();
    }
}
