/*
 * Runs three batch jobs over the same test payload and checks what each result record carries in
 * its variable "hello": set to "world" alongside a payload of "bar", set to "world", or absent.
 * Each test starts a job by name through doTest, waits for it to end, and requires success and one
 * result record per input item before it looks at the records.
 */
package com.garletia.module.batch;

import com.garletia.module.batch.record.Record;

import java.util.List;

import junit.framework.Assert;

import org.junit.Test;
import org.mule.api.lifecycle.Callable;

public class RecordVariablesTestCase extends AbstractBatchTestCase implements Callable
{

    @Override
    protected String getConfigFile()
    {
        return "record-variables-config.xml";
    }

    @Test
    public void varsPropagation() throws Exception
    {
        List<String> testPayload = createTestPayload();
        doTest("varsPropagation", testPayload);
        awaitJobTermination();

        Assert.assertTrue(wasJobSuccessful());
        // Checked before the loop so that an empty or short resultRecords cannot pass the
        // per-record assertions without testing anything.
        Assert.assertEquals(testPayload.size(), resultRecords.size());

        for (Record record : resultRecords)
        {
            Assert.assertEquals("bar", record.getPayload());
            // The variable must still be present on every result record, not only in the step that
            // set it.
            Assert.assertEquals("world", record.getVariable("hello"));
        }
    }

    @Test
    public void addVariable() throws Exception
    {
        List<String> testPayload = createTestPayload();
        doTest("addRecordVar", testPayload);
        awaitJobTermination();

        Assert.assertTrue(wasJobSuccessful());
        Assert.assertEquals(testPayload.size(), resultRecords.size());

        for (Record record : resultRecords)
        {
            Assert.assertEquals("world", record.getVariable("hello"));
        }
    }

    @Test
    public void removeVariable() throws Exception
    {
        List<String> testPayload = createTestPayload();
        doTest("removeRecordVar", testPayload);
        awaitJobTermination();

        Assert.assertTrue(wasJobSuccessful());
        Assert.assertEquals(testPayload.size(), resultRecords.size());

        for (Record record : resultRecords)
        {
            // The test expects getVariable to return null for the removed key rather than throw.
            Assert.assertNull(record.getVariable("hello"));
        }
    }

}
