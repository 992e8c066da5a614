// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.module.xml.stax;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;
import javax.xml.stream.util.StreamReaderDelegate;
import javax.xml.stream.util.XMLEventAllocator;

import org.codehaus.stax2.ri.evt.Stax2EventAllocatorImpl;
import org.springframework.util.xml.StaxUtils;

/**
 * A reader that, while tracking, records each event it reads from the wrapped reader (starting with
 * the current one). {@link #reset()} goes back to the first recorded event and replays the record;
 * past its end, reading goes on from the wrapped reader. Closing leaves the record in place.
 */
public class ReversibleXMLStreamReader extends StreamReaderDelegate
{
    private final XMLStreamReader source;
    private final List<XMLEvent> events = new ArrayList<XMLEvent>();
    private final XMLEventAllocator allocator = new Stax2EventAllocatorImpl();
    private boolean tracking;

    public ReversibleXMLStreamReader(XMLStreamReader source)
    {
        super(source);
        this.source = source;
    }

    public void setTracking(boolean tracking)
    {
        this.tracking = tracking;
        if (tracking && events.isEmpty())
        {
            record();
        }
    }

    /** Back to the first recorded event; without a record, nothing changes. */
    public void reset()
    {
        if (!events.isEmpty())
        {
            try
            {
                setParent(StaxUtils.createEventStreamReader(StaxUtils.createXMLEventReader(new ArrayList<XMLEvent>(events))));
            }
            catch (XMLStreamException e)
            {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public int next() throws XMLStreamException
    {
        if (getParent() != source && !getParent().hasNext())
        {
            setParent(source);
        }
        int event = super.next();
        if (tracking && getParent() == source)
        {
            record();
        }
        return event;
    }

    @Override
    public boolean hasNext() throws XMLStreamException
    {
        return super.hasNext() || (getParent() != source && source.hasNext());
    }

    private void record()
    {
        try
        {
            events.add(allocator.allocate(source));
        }
        catch (XMLStreamException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
