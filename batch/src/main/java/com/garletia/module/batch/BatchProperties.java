package com.garletia.module.batch;

/**
 * Constants shared by the batch module.
 */
public interface BatchProperties
{

    /**
     * Name of the variable that will be set with the job instance id
     * and will be used to retrieve the job instance back on commit and exception strategies
     */
    String BATCH_JOB_INSTANCE_ID_VARIABLE = "batchJobInstanceId";

    /**
     * Flag that identifies that the event being processed contains a list
     */
    String COMMIT_RECORDS = "records";

    /**
     * Flag that identifies that the event being processed contains a single record
     */
    String COMMIT_RECORD = "record";

    /**
     * Name to use to lookup the {@link InstanceStore} instance
     */
    String BATCH_INSTANCE_STORE = "batch.instance.store";

    /**
     * Name to use to lookup the {@link BatchEngine} instance
     */
    String BATCH_ENGINE = "batch.engine";

    /**
     * Name to use to lookup the {@link WorkManager} instance
     */
    String BATCH_WORK_MANAGER = "batch.work.manager";

    /**
     * Name to use to lookup the {@link BatchManager} instance
     */
    String BATCH_MANAGER = "batch.manager";

    /**
     * Name to lookup the {@link QueueManager} impl used
     */
    String BATCH_QUEUE_MANAGER = "batch.queue.manager";

    /**
     * Name to look up the lock factory impl used in the app
     */
    String BATCH_LOCK_FACTORY = "batch.lock.factory";

    /**
     * The name to use when looking up the Kryo based {@link ObjectSerializer}
     */
    String KRYO_OBJECT_SERIALIZER = "batch.kryo.serializer";

    /**
     * The default block size to use when loading a stepping queue
     */
    int DEFAULT_BLOCK_SIZE = 100;

    /**
     * Max amount of time to wait for an asynchronous operation to be stopped after sending a stop signal
     */
    int DEFAULT_STOP_TIMEOUT_MILLIS = 5000;

    /**
     * Name of the XML attribute used to determine the job instance id
     */
    String BATCH_JOB_INSTANCE_ID_ATTRIBUTE_NAME = "job-instance-id";
}
