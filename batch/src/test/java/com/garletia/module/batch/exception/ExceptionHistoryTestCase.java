/*
 * Checks ExceptionHistory.add, which returns true the first time an exception is seen and false
 * for a repeat. The cases show that exceptions created at different places count as distinct even
 * when they share a type. Ones created at one place count as repeats even when their messages and
 * causes differ.
 */
package com.garletia.module.batch.exception;

import junit.framework.Assert;

import org.junit.Before;
import org.junit.Test;
import org.mule.tck.size.SmallTest;

@SmallTest
public class ExceptionHistoryTestCase
{

    private ExceptionHistory history; 

    @Before
    public void doSetup() throws Exception
    {
        history = new ExceptionHistory();
    }

    @Test
    public void fromSimpleSameStackTrace() throws Exception
    {
        Exception e = new RuntimeException();
        Assert.assertTrue(history.add(e));
        Assert.assertFalse(history.add(e));
        Assert.assertFalse(history.add(e));
    }
    
    @Test
    public void fromSimpleDifferentStackTracesAndTypes() throws Exception
    {
        Exception e1 = new RuntimeException();
        // e1 and e2 share a type but are built on separate lines, so their stack traces differ and
        // both are new.
        Exception e2 = new RuntimeException();
        Exception e3 = new IllegalArgumentException();
        Exception e4 = new IllegalArgumentException();
        
        Assert.assertTrue(history.add(e1));
        Assert.assertTrue(history.add(e2));
        Assert.assertTrue(history.add(e3));
        Assert.assertTrue(history.add(e4));
        
        Assert.assertFalse(history.add(e1));
        Assert.assertFalse(history.add(e2));
        Assert.assertFalse(history.add(e3));
        Assert.assertFalse(history.add(e4));
    }
    
    @Test
    public void sameStackTraceButDifferentMessages() throws Exception
    {
        String[] fruits = {"apple", "banana", "orange"};
        String[] realFood = {"steak", "chicken", "pasta"};
        
        for(int i = 0; i < fruits.length; i++)
        {
            // Each iteration builds its exception on this same line, so only i == 0 is expected to
            // be new.
            Assert.assertEquals(i == 0, history.add(new RuntimeException(fruits[i], new IllegalArgumentException(realFood[i]))));
        }
    }
}
