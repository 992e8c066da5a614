package com.garletia.module.batch.record;

import com.garletia.module.batch.api.BatchJob;
import com.garletia.module.batch.api.BatchJobInstance;
import com.garletia.module.batch.api.BatchStep;
import com.garletia.module.batch.el.BatchElExtension;
import com.garletia.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.module.batch.exception.BatchException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.SystemUtils;
import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.transport.PropertyScope;
import org.mule.config.ExceptionHelper;
import org.mule.util.ExceptionUtils;
import org.mule.util.xa.ResourceManagerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for locating and building records, wrapping exceptions and committing or rolling
 * back transaction blocks.
 */
public abstract class BatchUtils
{

    private static final Logger logger = LoggerFactory.getLogger(BatchUtils.class);

    /**
     * Obtains a {@link Record} from a {@link MuleMessage}
     * by searching in the payload and in the {@code BATCH_RECORD}
     * flow variable
     *
     * @param message cannot be {@code null}
     * @return a not {@code null} {@link Record}
     * @throws IllegalStateException If no record could be located on that message
     */
    public static Record getRecord(MuleMessage message)
    {
        // The BATCH_RECORD flow variable is checked before the payload, so the record is still
        // found after a step replaces the payload.
        Object payload = message.getInvocationProperty(BatchElExtension.RECORD);
        if (payload instanceof Record)
        {
            return (Record) payload;
        }

        payload = message.getPayload();
        if (payload instanceof Record)
        {
            return (Record) payload;
        }

        throw new IllegalStateException("No record could be found in payload or in flow variable BATCH_RECORD");
    }

    /**
     * Discover all the registered {@link BatchJob}
     * instances in the {@link MuleContext}
     *
     * @param muleContext the {@link MuleContext} to look up
     * @return A not {@code null} {@link Collection}
     */
    public static Collection<BatchJob> getBatchJobs(MuleContext muleContext)
    {
        return muleContext.getRegistry().lookupObjects(BatchJob.class);
    }

    /**
     * If <b>e</b> is not an instance of {@link BatchException},
     * then creates a new instance wrapping it and associated to
     * <b>jobInstance</b>
     *
     * @param e           the original exception
     * @param jobInstance expected context
     * @return a non {@code null} {@link BatchException}
     */
    public static BatchException toBatchException(Exception e, BatchJobInstanceAdapter jobInstance)
    {
        // An existing BatchException is returned as is and keeps its own job instance, even if
        // that differs from jobInstance.
        if (e instanceof BatchException)
        {
            return (BatchException) e;
        }

        return new BatchException(e, jobInstance);
    }

    /**
     * Transforms any object into a {@link Record} with
     * the following semantics:
     * <ul>
     * <li>If {@code record} is a {@link MuleMessage}, then
     * the payload of the message is externalized into a {@link Record#getPayload()},
     * then the properties are imported by using
     * {@link #importPropertiesIntoRecord(Record, MuleMessage)}
     * </li>
     * <li>If {@code record} is anything else, then it's
     * wrapped in a {@link Record#getPayload()}. Additionally
     * variables and properties will be empty</li>
     * </ul>
     *
     * @param record the object to be converted into a {@link Record}
     * @return a non {@code null} {@link Record}
     */
    public static Record toRecord(Object record)
    {
        Record result;

        // For a message, only the payload becomes the record payload; its properties go into
        // variables.
        if (record instanceof MuleMessage)
        {
            MuleMessage message = (MuleMessage) record;
            result = new Record(message.getPayload());
            importPropertiesIntoRecord(result, message);
        }
        else
        {
            // Anything else, null included, becomes the payload, and no variables are added.
            result = new Record(record);
        }

        return result;
    }

    /**
     * Takes all the flow vars and properties from
     * <b>message</b> and put them into the record
     *
     * @param record  a not {@code null} {@link Record}
     * @param message the source message
     */
    public static void importPropertiesIntoRecord(Record record, MuleMessage message)
    {
        // Each scope lands in a separate variable, so a name present in several scopes is kept
        // once per scope.
        importPropertiesIntoRecord(record, message, PropertyScope.INBOUND);
        importPropertiesIntoRecord(record, message, PropertyScope.SESSION);
        importPropertiesIntoRecord(record, message, PropertyScope.OUTBOUND);
        importPropertiesIntoRecord(record, message, PropertyScope.INVOCATION);
    }

    /**
     * Takes all the properties from the supplied <b>scope</b> and put
     * them into the record
     *
     * @param record  a not {@code null} {@link Record}
     * @param message the source message
     * @param scope   te supplied {@link PropertyScope}
     */
    public static void importPropertiesIntoRecord(Record record, MuleMessage message, PropertyScope scope)
    {
        Collection<String> propertyNames = message.getPropertyNames(scope);
        // An empty scope adds no variable at all, rather than an empty map.
        if (CollectionUtils.isEmpty(propertyNames))
        {
            return;
        }

        // A new map is built, so later additions or removals of message properties do not show in
        // the record.
        Map<String, Object> properties = new HashMap<>(propertyNames.size());

        for (String name : propertyNames)
        {
            properties.put(name, message.getProperty(name, scope));
        }

        String propertyName;
        if (scope == PropertyScope.INVOCATION)
        {
            propertyName = "flowVars";
        }
        else if (scope == PropertyScope.SESSION)
        {
            propertyName = "sessionVars";
        }
        else
        {
            // Other scopes use their scope name, e.g. a scope named x is stored as xProperties.
            propertyName = String.format("%sProperties", scope.getScopeName());
        }

        // Replaces any existing variable with the same name.
        record.addVariable(propertyName, properties);
    }


    /**
     * Creates a pretty log message to explain why a specific exception occurred.
     *
     * @param jobInstance The job which was being executed when the exception occurred
     * @param step        the step in which the exception occurred
     * @param exception   the thrown exception
     * @return a String with the log message
     */
    public static String buildExceptionLogMessage(BatchJobInstance jobInstance, BatchStep step, Exception exception)
    {
        StringBuilder logMessage = new StringBuilder();
        logMessage.append("Found exception processing record on step '").append(step.getName()).append("' for job instance '").append(jobInstance.getId())
                .append("' of job '").append(jobInstance.getOwnerJobName())
                .append("'.\nThis is the first record to show this exception on this step for this job instance. Subsequent records with the same failures")
                .append("will not be logged for performance and log readability reasons:").append(SystemUtils.LINE_SEPARATOR);

        // If ExceptionHelper finds a root MuleException, its detailed message is used. Otherwise
        // the plain message and a stack trace without messages are appended.
        MuleException muleException = ExceptionHelper.getRootMuleException(exception);

        if (muleException != null)
        {
            logMessage.append(muleException.getDetailedMessage());
        }
        else
        {
            logMessage.append(exception.getMessage()).append(SystemUtils.LINE_SEPARATOR);
            logMessage.append(ExceptionUtils.getFullStackTraceWithoutMessages(exception));
        }

        return logMessage.toString();
    }

    /**
     * Commit ensuring that if an error occurs while committing, it gets rolledback
     * and that exception is swallowed but logged
     *
     * @param ctx the {@link BatchTransactionContext} to commit
     */
    public static void commit(BatchTransactionContext ctx)
    {
        // Only ResourceManagerException is caught. A failed commit is logged and then rolled back,
        // and a failed rollback is only logged, so neither reaches the caller.
        try
        {
            ctx.commit();
        }
        catch (ResourceManagerException e)
        {
            logResourceException(ctx, "commit", e);
            rollback(ctx);
        }
    }

    /**
     * First, acknowledges one record into the supplied <b>ctx</b>. Then,
     * if {@link BatchTransactionContext#isBlockCompleted()} is true,
     * it commits the transaction
     *
     * @param ctx a not {@code null} {@link BatchTransactionContext}
     */
    public static void singleAckAndCommitIfNecessary(BatchTransactionContext ctx)
    {
        // The ack must come before the check, so the record that completes a block is the one that
        // triggers the commit.
        ctx.ackSingleRecordProcessed();

        if (ctx.isBlockCompleted())
        {
            commit(ctx);
        }
    }

    /**
     * Rollbacks the supplied <b>ctx</b> swallowing and
     * logging any exception caught while doing it
     *
     * @param ctx the {@link BatchTransactionContext} to rollback
     */
    public static void rollback(BatchTransactionContext ctx)
    {
        try
        {
            ctx.rollback();
        }
        catch (ResourceManagerException e)
        {
            logResourceException(ctx, "rollback", e);
        }
    }

    private static void logResourceException(BatchTransactionContext ctx, String operationName, Exception e)
    {
        // Names the operation, block id, instance id and job name, e.g. "Could not commit
        // transaction for processing block ...". ctx.getJobInstance() must not be null, or the
        // logging itself throws.
        logger.error(String.format("Could not %s transaction for processing block '%s' processing instance '%s' of job '%s'",
                                   operationName, ctx.getId(), ctx.getJobInstance().getId(), ctx.getJobInstance().getOwnerJobName()), e);
    }


}
