// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.util.collection;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.mule.api.MuleEvent;
import org.mule.api.MuleMessageCollection;
import org.mule.routing.MessageSequence;

/**
 * Splits an event's payload into its parts: the messages of a message collection, the items of a
 * collection, iterable, iterator or array. Any other payload cannot be split.
 */
public class EventToMessageSequenceSplittingStrategy implements SplittingStrategy<MuleEvent, MessageSequence<?>>
{
    @Override
    public MessageSequence<?> split(MuleEvent event)
    {
        Object payload = event.getMessage() instanceof MuleMessageCollection
                         ? ((MuleMessageCollection) event.getMessage()).getMessagesAsArray() : event.getMessage().getPayload();
        final Iterator<?> iterator;
        if (payload instanceof Iterable)
        {
            iterator = ((Iterable<?>) payload).iterator();
        }
        else if (payload instanceof Iterator)
        {
            iterator = (Iterator<?>) payload;
        }
        else if (payload instanceof Object[])
        {
            iterator = Arrays.asList((Object[]) payload).iterator();
        }
        else if (payload != null && payload.getClass().isArray())
        {
            List<Object> items = new ArrayList<Object>();
            for (int i = 0; i < Array.getLength(payload); i++)
            {
                items.add(Array.get(payload, i));
            }
            iterator = items.iterator();
        }
        else
        {
            throw new IllegalArgumentException("Cannot split a payload of type " + (payload == null ? "null" : payload.getClass().getName())
                                               + ": a collection, iterable, iterator or array is needed");
        }
        return new MessageSequence<Object>()
        {
            @Override
            public boolean hasNext()
            {
                return iterator.hasNext();
            }

            @Override
            public Object next()
            {
                return iterator.next();
            }
        };
    }
}
