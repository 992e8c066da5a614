/*
 * A message processor that the test apps place in their jobs, configured by its setters. For each
 * event it first sleeps for the configured pause. It then evaluates its value expression and
 * appends the result to a list in the static SEEN map under its tag. Last, it throws if the
 * failWhen expression yields TRUE. Tests read SEEN through seen and await, and they clear it
 * between runs because it is shared by every probe in the JVM.
 */
package com.garletia.module.batch.jobs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.context.MuleContextAware;
import org.mule.api.processor.MessageProcessor;

/**
 * A processor the test apps put in their jobs: it pauses, fails when its expression says so, and
 * records what it sees (an expression, by default the payload) under its tag.
 */
public class Probe implements MessageProcessor, MuleContextAware
{
    /**
     * Static, so it outlives each deployment and collects values from every app that runs in the
     * same JVM.
     */
    public static final Map<String, List<Object>> SEEN = new ConcurrentHashMap<String, List<Object>>();

    private MuleContext muleContext;
    private String tag;
    private String value = "#[payload]";
    private String failWhen;
    private long pause;

    @Override
    public MuleEvent process(MuleEvent event) throws org.mule.api.MuleException
    {
        // An interrupt during the pause is restored, and processing goes on without finishing the
        // pause.
        if (pause > 0)
        {
            try
            {
                Thread.sleep(pause);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        if (tag != null)
        {
            Object seen = muleContext.getExpressionManager().evaluate(value, event);
            // An iterator is drained into a list so the values stay readable after the event moves
            // on. A List is copied so later changes to it do not alter what was recorded.
            if (seen instanceof Iterator)
            {
                List<Object> items = new ArrayList<Object>();
                for (Iterator<?> it = (Iterator<?>) seen; it.hasNext(); )
                {
                    items.add(it.next());
                }
                seen = items;
            }
            else if (seen instanceof List)
            {
                seen = new ArrayList<Object>((List<?>) seen);
            }
            seen(tag).add(seen);
        }
        // The value is recorded before this check, so refused records still appear under the tag.
        // Only Boolean.TRUE fails the event, and null or any other result lets it pass.
        if (failWhen != null && Boolean.TRUE.equals(muleContext.getExpressionManager().evaluate(failWhen, event)))
        {
            throw new IllegalStateException("Record " + event.getMessage().getPayload() + " refused");
        }
        return event;
    }

    public static List<Object> seen(String tag)
    {
        // The list is created on first use, and putIfAbsent makes concurrent first calls for one
        // tag share a single list.
        List<Object> seen = SEEN.get(tag);
        if (seen == null)
        {
            SEEN.putIfAbsent(tag, Collections.synchronizedList(new ArrayList<Object>()));
            seen = SEEN.get(tag);
        }
        return seen;
    }

    /** Waits until the tag has seen that many values, and returns them. */
    public static List<Object> await(String tag, int count) throws InterruptedException
    {
        // On timeout the method returns the values seen so far, which may be fewer than count, and
        // leaves the caller's assertion to fail.
        long end = System.currentTimeMillis() + 20000;
        while (seen(tag).size() < count && System.currentTimeMillis() < end)
        {
            Thread.sleep(20);
        }
        // The copy iterates the synchronized list, so it holds the list's own lock to keep
        // concurrent adds out during the copy.
        synchronized (seen(tag))
        {
            return new ArrayList<Object>(seen(tag));
        }
    }

    @Override
    public void setMuleContext(MuleContext muleContext)
    {
        this.muleContext = muleContext;
    }

    public void setTag(String tag)
    {
        this.tag = tag;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public void setFailWhen(String failWhen)
    {
        this.failWhen = failWhen;
    }

    public void setPause(long pause)
    {
        this.pause = pause;
    }
}
