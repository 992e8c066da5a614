/*
 * Checks the stage name sources of a DefaultBatchJob named "name", built with a deep-stubbed
 * context so chained calls on it return mocks instead of null. Unnamed sources must end in ".1",
 * ".2" and so on up to ".10" across successive calls. A named source must give "name.myStage"
 * every time, with no counter.
 */
package com.garletia.module.batch;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Answers;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;
import org.mule.api.MuleContext;
import org.mule.tck.size.SmallTest;

@RunWith(MockitoJUnitRunner.class)
@SmallTest
public class DefaultBatchJobTestCase
{

    private static final String NAME = "name";
    private DefaultBatchJob job;

    @Mock(answer = Answers.RETURNS_DEEP_STUBS)
    private MuleContext muleContext;

    @Before
    public void setUp() throws Exception
    {
        job = new DefaultBatchJob(NAME, muleContext);
    }

    @Test
    public void testSequentialStageNames() throws Exception
    {
        int count = 10;

        // Starts at 1 because the first call on a fresh job is expected to end in ".1", with each
        // call advancing the counter.
        for (int i = 1; i <= count; ++i)
        {
            Assert.assertTrue(job.getAsyncStageNameSource().getName().endsWith("." + i));
        }
    }

    @Test
    public void testStageNameSourceWithName() throws Exception
    {
        int count = 10;
        String stageName = "myStage";
        String EXPECTED = String.format("%s.%s", NAME, stageName);

        for (int i = 0; i < count; ++i)
        {
            Assert.assertEquals(EXPECTED, job.getAsyncStageNameSource(stageName).getName());
        }
    }
}
