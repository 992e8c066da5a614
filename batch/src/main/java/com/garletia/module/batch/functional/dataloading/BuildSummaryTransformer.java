/*
 * Copies the totals of a finished batch job result into a new Summary, fills names and job id from
 * message properties, and publishes it through BatchDataloaderTest's static field; the message
 * passes through unchanged.
 */
package com.garletia.module.batch.functional.dataloading;

import com.garletia.module.batch.api.BatchJobResult;

import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractMessageTransformer;

public class BuildSummaryTransformer extends AbstractMessageTransformer
{

    @Override
    public Object transformMessage(MuleMessage message, String outputEncoding) throws TransformerException
    {
        BatchJobResult result = (BatchJobResult) message.getPayload();

        Summary summary = new Summary();
        summary.setDataSourceName(message.getOutboundProperty("originalFileName"));
        summary.setCollectionName(message.getInvocationProperty("collection"));
        summary.setBatchId(message.getInvocationProperty("dataloadJobId"));
        summary.setRecordCount(result.getTotalRecords());
        summary.setRecordsFailed(result.getFailedRecords());
        summary.setRecordsSuccessful(result.getSuccessfulRecords());
        // Duplicates are fixed at zero and elapsed time is left null; only the counts come from
        // the job result.
        summary.setDuplicateRecords(0l);
        summary.setElapsedTime(null);

        BatchDataloaderTest.summary = summary;
        return message;
    }
}
