/*
 * Checks that buildExceptionLogMessage puts a MuleException's detailed message into the log text,
 * and the full stack trace without messages for any other exception.
 */
package com.garletia.module.batch.record;

import com.garletia.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.module.batch.engine.BatchStepAdapter;

import junit.framework.Assert;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;
import org.mule.api.DefaultMuleException;
import org.mule.api.MuleException;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.size.SmallTest;
import org.mule.util.ExceptionUtils;

@SmallTest
@RunWith(MockitoJUnitRunner.class)
public class BatchUtilsTestCase extends AbstractMuleTestCase
{
    /**
     * These mocks are never stubbed, so the message must build when the instance and step return
     * only Mockito defaults.
     */
    @Mock
    private BatchJobInstanceAdapter jobInstance;

    @Mock
    private BatchStepAdapter step;

    @Test
    public void buildExceptionLogMessageForMuleException()
    {
        MuleException e = new DefaultMuleException("message");
        String message = BatchUtils.buildExceptionLogMessage(jobInstance, step, e);
        Assert.assertTrue(message.contains(e.getDetailedMessage()));
    }

    @Test
    public void buildExceptionLogMessageWithNonMuleException()
    {
        Exception e = new NullPointerException();
        String message = BatchUtils.buildExceptionLogMessage(jobInstance, step, e);
        // A NullPointerException takes the non-Mule path, so the stack trace text is expected
        // instead of a detailed message.
        Assert.assertTrue(message.contains(ExceptionUtils.getFullStackTraceWithoutMessages(e)));
    }
}
