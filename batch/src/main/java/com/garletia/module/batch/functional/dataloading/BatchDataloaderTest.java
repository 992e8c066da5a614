/*
 * Runs a batch job over 200000 identical copies of an address CSV resource. It checks that the
 * job's reported totals agree with a Summary built inside the flow and with counters kept by the
 * LoadDataTransformer found in the registry. The Summary reaches the test through the static
 * field, which BuildSummaryTransformer writes during the job and doSetUp clears before each run.
 * Because the load step fails every tenth message, the job is expected to end unsuccessful, with
 * one exception kind whose count equals the failed-record total.
 */
package com.garletia.module.batch.functional.dataloading;

import com.garletia.module.batch.AbstractBatchTestCase;
import com.garletia.module.batch.api.BatchJobInstance;
import com.garletia.module.batch.api.BatchJobResult;
import com.garletia.module.batch.api.BatchStepExceptionSummary;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.Assert;
import org.junit.Test;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.construct.Flow;
import org.mule.streaming.ConsumerIterator;
import org.mule.streaming.ListConsumer;
import org.mule.streaming.Producer;

public class BatchDataloaderTest extends AbstractBatchTestCase
{

    private static final String ADDRESSES_FILE = "/functional/dataloading/addresses.csv";
    public static final String ERROR_MESSAGE = "Random failure";
    /**
     * Written by the flow's BuildSummaryTransformer rather than returned, so it stays null until
     * the job reaches that step.
     */
    public static Summary summary;

    @Override
    protected void doSetUp() throws Exception
    {
        super.doSetUp();
        // Clearing it stops a Summary from an earlier test from satisfying the assertions if this
        // run never builds one.
        summary = null;
    }

    @Override
    protected String getConfigFile()
    {
        return "functional/dataloading/batch-dataloader.xml";
    }

    @Test
    public void dataloader() throws Exception
    {
        int count = 200000;

        MuleEvent event = getTestEvent(getCsvIterator(count));
        // The property and flow variable set here are what the summary's data-source and
        // collection names are compared against later.
        event.getMessage().setOutboundProperty("originalFilename", "addresses.csv");
        event.setFlowVariable("collection", "addresses");

        Flow flow = (Flow) getFlowConstruct("testBatch");
        BatchJobInstance jobInstance = (BatchJobInstance) flow.process(event).getMessage().getPayload();

        awaitJobTermination(60L);
        // A failed outcome is the expected result, since the load step throws on part of the
        // records.
        Assert.assertFalse(wasJobSuccessful());

        // The instance returned by process was captured at launch, and refetching it gives the
        // final result with totals and elapsed time.
        jobInstance = getUpdatedInstance(jobInstance);

        assertNotifications(count);
        assertSummary(jobInstance);
        assertJobResult(jobInstance.getResult());
        Assert.assertTrue(jobInstance.getResult().getElapsedTimeInMillis() > 0);

        System.out.println(String.format("Elapsed time: %d seconds", jobInstance.getResult().getElapsedTimeInMillis() / 1000));
    }

    private void assertJobResult(BatchJobResult result) {
        Assert.assertEquals(summary.getRecordsSuccessful(), result.getSuccessfulRecords());
        Assert.assertEquals(summary.getRecordsFailed(), result.getFailedRecords());

        BatchStepExceptionSummary stepExceptionSummary = result.getResultForStep("loadDataStep").getExceptionSummary();
        Assert.assertNotNull(stepExceptionSummary);
        Assert.assertEquals(1, stepExceptionSummary.getExceptionsCount().size());
        // Every failure comes from the same exception, so the single entry in the exception-count
        // map should equal the failed-record total.
        Assert.assertEquals(new Long(summary.getRecordsFailed()), stepExceptionSummary.getExceptionsCount().values().iterator().next());
    }

    private void assertNotifications(int count)
    {
        // With count 200000, this requires at least 2000 load-phase progress notifications.
        Assert.assertTrue(listener.getLoadPhaseProgress() >= count / 100);
    }

    private void assertSummary(BatchJobInstance jobInstance) throws Exception
    {
        LoadDataTransformer transformer = getLoadDataTransformer();

        Assert.assertEquals(summary.getRecordsFailed() + summary.getRecordsSuccessful(), summary.getRecordCount());
        Assert.assertEquals(transformer.getFailedCount() * 100, summary.getRecordsFailed());
        Assert.assertEquals(transformer.getSuccessfulCount() * 100, summary.getRecordsSuccessful());
        Assert.assertEquals("addresses", summary.getCollectionName());
        Assert.assertEquals("addresses.csv", summary.getDataSourceName());

        BatchJobResult result = jobInstance.getResult();
        Assert.assertEquals(result.getTotalRecords(), summary.getRecordCount());
        Assert.assertEquals(result.getFailedRecords(), summary.getRecordsFailed());
        Assert.assertEquals(result.getSuccessfulRecords(), summary.getRecordsSuccessful());
    }

    private LoadDataTransformer getLoadDataTransformer() throws Exception
    {
        return muleContext.getRegistry().lookupObject(LoadDataTransformer.class);
    }

    private Iterator<String> getCsvIterator(final int linesCount) throws Exception
    {
        final String line = getCsvPrototypeLine(ADDRESSES_FILE);
        Producer<List<String>> producer = new Producer<List<String>>()
        {
            private int lines = 0;

            @Override
            public List<String> produce()
            {
                if (lines >= linesCount)
                {
                    return Collections.emptyList();
                }

                // The first call fills one page with every remaining line, so all records arrive
                // at once; any later call returns an empty list, which ends the iteration.
                List<String> page = new ArrayList<String>(linesCount - lines);
                while (lines < linesCount)
                {
                    page.add(line);
                    lines++;
                }
                return page;
            }

            @Override
            public void close() throws MuleException
            {
            }

            @Override
            public int size()
            {
                // Reports the full planned count regardless of how many lines were already
                // produced.
                return linesCount;
            }
        };
        return new ConsumerIterator<String>(new ListConsumer<String>(producer));
    }

    private String getCsvPrototypeLine(final String filename) throws IOException
    {
        InputStream in = getClass().getResourceAsStream(filename);
        if (in == null)
        {
            throw new RuntimeException("Could not load file " + filename);
        }
        try
        {
            // Reads the entire resource into one string with the platform default charset, and
            // that whole text becomes each record.
            return IOUtils.toString(in);
        }
        finally
        {
            IOUtils.closeQuietly(in);
        }
    }

}
