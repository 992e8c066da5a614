/*
 * Runs jobs that exercise record expression functions and checks the records that come back.
 * setAndRetrieve expects every payload to be "bar" and equal to the record's "foo" variable.
 * setWithEnricher expects the variables "foo" and "candela" on each record. The two failure tests
 * expect the job to count as unsuccessful while every record still ends with payload "success".
 */
package com.garletia.module.batch;

import static junit.framework.Assert.assertEquals;
import static junit.framework.Assert.assertFalse;

import com.garletia.module.batch.record.Record;

import java.util.List;

import org.junit.Test;
import org.mule.api.lifecycle.Callable;

public class RecordElFunctionsTestCase extends AbstractBatchTestCase implements Callable
{

    @Override
    protected String getConfigFile()
    {
        return "record-el-functions-config.xml";
    }

    @Test
    public void setAndRetrieve() throws Exception
    {
        List<String> testPayload = createTestPayload();
        doTest("setAndRetrieve", testPayload);
        awaitJobTermination();
        // The count check comes first because with no result records the loop below would pass
        // without checking anything.
        assertEquals(resultRecords.size(), testPayload.size());
        for (Record record : resultRecords)
        {
            assertEquals("bar", record.getPayload());
            assertEquals(record.getPayload(), record.getVariable("foo"));
        }
    }

    @Test
    public void setWithEnricher() throws Exception
    {
        List<String> testPayload = createTestPayload();
        doTest("setWithEnricher", testPayload);
        awaitJobTermination();
        assertEquals(resultRecords.size(), testPayload.size());
        for (Record record : resultRecords)
        {
            assertEquals("bar", record.getVariable("foo"));
            assertEquals("la moto", record.getVariable("candela"));
        }
    }

    @Test
    public void isFailed() throws Exception
    {
        assertFailure("isFailed");
    }

    @Test
    public void isFailedForStep() throws Exception
    {
        assertFailure("isFailedForStep");
    }

    private void assertFailure(String flowName) throws Exception
    {
        List<String> testPayload = createTestPayload();
        doTest(flowName, testPayload);
        awaitJobTermination();
        assertFalse(wasJobSuccessful());
        // One result record per input item is still required, even though the job is reported as
        // failed.
        assertEquals(testPayload.size(), resultRecords.size());
        for (Record record : resultRecords)
        {
            assertEquals("success", record.getPayload());
        }
    }
}
