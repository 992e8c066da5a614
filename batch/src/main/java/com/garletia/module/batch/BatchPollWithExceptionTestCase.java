/*
 * Counterpart of the polling test, using a configuration whose job fails. The test waits for the
 * run the poll started, expects it to end unsuccessfully, and checks that no watermark was saved
 * under pollingJobWatermarkFlag.
 */
package com.garletia.module.batch;

import static org.junit.Assert.assertFalse;

import java.io.Serializable;

import org.junit.Test;
import org.mule.api.store.ObjectStore;
import org.mule.util.store.MuleObjectStoreManager;

public class BatchPollWithExceptionTestCase extends AbstractBatchMessageSourceTest {

    @Override
    protected String getConfigFile() {
        return "batch-poll-exception-config.xml";
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pollWithException() throws Exception {
        final String watermarkKey = "pollingJobWatermarkFlag";
        // Nothing is dispatched here; the poll in the configuration starts the job on its own.
        awaitJobTermination();

        assertFalse(wasJobSuccessful());

        MuleObjectStoreManager osManager = (MuleObjectStoreManager) muleContext.getObjectStoreManager();
        ObjectStore<Serializable> os = osManager.getUserObjectStore("mule.watermark", true);
        assertFalse(os.contains(watermarkKey));
    }
}
