/*
 * Starts nothing itself: the poll defined in batch-poll-config.xml drives the job. After doAssert,
 * the test checks that the user object store "mule.watermark" holds the value the configuration
 * writes under pollingJobWatermarkFlag, which shows the watermark was saved once the job
 * succeeded.
 */
package com.garletia.module.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;

import org.junit.Test;
import org.mule.api.store.ObjectStore;
import org.mule.util.store.MuleObjectStoreManager;

public class BatchPollTestCase extends AbstractBatchMessageSourceTest {

    @Override
    protected String getConfigFile() {
        return "batch-poll-config.xml";
    }

    @Test
    @SuppressWarnings("unchecked")
    public void poll() throws Exception {
        final String watermarkKey = "pollingJobWatermarkFlag";
        doAssert();

        // The cast is needed because getUserObjectStore is on MuleObjectStoreManager, not on the
        // interface returned by getObjectStoreManager.
        MuleObjectStoreManager osManager = (MuleObjectStoreManager) muleContext.getObjectStoreManager();
        ObjectStore<Serializable> os = osManager.getUserObjectStore("mule.watermark", true);
        assertTrue(os.contains(watermarkKey));
        assertEquals("executed in watermark", os.retrieve(watermarkKey));
    }
}
