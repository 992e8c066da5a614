/*
 * Drives an anonymous AbstractPointcutLookup over two prefix pointcuts, keyed by the whole payload
 * string, and checks order, caching and the miss case through each pointcut's call count. JUnit
 * creates a new instance for each test method, so every test starts with fresh counts and an empty
 * cache.
 */
package com.garletia.module.policies.pointcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Set;

import org.junit.Test;
import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.construct.Flow;

/**
 * The first matching pointcut wins, the answer is cached per key, and a miss gives the dummy.
 */
public class AbstractPointcutLookupTestCase
{
    /** Matches events whose payload starts with its prefix; counts its calls. */
    static class PrefixPointcut extends DummyPointcut
    {
        final String prefix;
        /**
         * Counts every matches call, so a test can tell whether the lookup asked the pointcut
         * again or answered from its cache.
         */
        int calls;

        PrefixPointcut(String prefix)
        {
            this.prefix = prefix;
        }

        @Override
        public boolean matches(MuleEvent event)
        {
            calls++;
            return event.getMessage().getPayload().toString().startsWith(prefix);
        }
    }

    private final PrefixPointcut orders = new PrefixPointcut("/orders");
    private final PrefixPointcut ordersItems = new PrefixPointcut("/orders/items");
    private final AbstractPointcutLookup lookup = new AbstractPointcutLookup(Arrays.<Pointcut>asList(orders, ordersItems))
    {
        @Override
        protected String getCacheKey(MuleEvent event)
        {
            // The whole payload is the key, so "/orders/1" and "/orders/2" are cached apart.
            return event.getMessage().getPayload().toString();
        }

        @Override
        public Integer getLookupId()
        {
            return 1;
        }
    };

    private static MuleEvent event(String path)
    {
        // Neither flow nor context is given; only the payload matters to these pointcuts and to
        // the cache key.
        return new DefaultMuleEvent(new DefaultMuleMessage(path, (MuleContext) null), (Flow) null);
    }

    @Test
    public void firstMatchingPointcutWins()
    {
        // "/orders/items/1" starts with both prefixes; orders comes first in the list, so it wins
        // over the longer, more specific one.
        assertSame(orders, lookup.getPointcut(event("/orders/items/1")));
    }

    @Test
    public void answerIsCachedPerKey()
    {
        lookup.getPointcut(event("/orders/1"));
        lookup.getPointcut(event("/orders/1"));
        // The repeated key is answered from the cache without a call to matches; a new key asks
        // again, which makes two calls.
        assertEquals(1, orders.calls);
        lookup.getPointcut(event("/orders/2"));
        assertEquals(2, orders.calls);
    }

    @Test
    public void missGivesTheDummyAndIsCachedToo()
    {
        Pointcut miss = lookup.getPointcut(event("/customers"));
        assertTrue(miss instanceof DummyPointcut);
        assertEquals(DummyPointcut.NULL, miss.getPassiveIdentifier());
        assertSame(miss, lookup.getPointcut(event("/customers")));
        // Both pointcuts were asked once for "/customers", and the second lookup asked neither, so
        // ordersItems still shows one call.
        assertEquals(1, ordersItems.calls);
    }
}
