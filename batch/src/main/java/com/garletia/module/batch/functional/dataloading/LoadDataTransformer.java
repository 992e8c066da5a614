/*
 * Passes messages through while failing every tenth one with a RuntimeException, counting
 * successes and failures for the test to read back.
 */
package com.garletia.module.batch.functional.dataloading;

import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractMessageTransformer;

public class LoadDataTransformer extends AbstractMessageTransformer {

    private int successfulCount;
    private int failedCount;

    public LoadDataTransformer()
    {
        super();
    }

    private long index = 0;

    @Override
    public synchronized Object transformMessage(MuleMessage message, String outputEncoding) throws TransformerException
    {
        // The counter is incremented before the test, so calls 10, 20, 30 fail: of the first 20
        // calls, 18 succeed and 2 fail. synchronized keeps index and both counters consistent
        // across concurrent callers.
        if ((++index) % 10 == 0)
        {
            failedCount++;
            throw new RuntimeException(BatchDataloaderTest.ERROR_MESSAGE);
        }
        else
        {
            successfulCount++;
        }

        return message;
    }

    public int getSuccessfulCount()
    {
        return successfulCount;
    }

    public int getFailedCount()
    {
        return failedCount;
    }

}
