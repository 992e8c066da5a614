/*
 * Runs one step of a batch job over individual records. Each record is marked as processed by the
 * step, wrapped in an event by the batch engine and tested against the record filtering strategy.
 * When accepted, the record is sent through the step's processor chain by a processing template
 * that writes the resulting payload back into the record. Records that pass may then be buffered
 * in an optional BatchStepCommit, and finishIfCompleted decides when the step has seen every
 * record of a job instance. Failures are recorded on the record and reported through a
 * StepExceptionReporter whose per-instance state is reset when a job stops or finishes. The engine
 * and job must be set before initialise, which uses both.
 */
package com.garletia.module.batch;

import com.garletia.module.batch.api.BatchJobInstance;
import com.garletia.module.batch.api.BatchStep;
import com.garletia.module.batch.api.BatchStepResult;
import com.garletia.module.batch.api.notification.BatchNotification;
import com.garletia.module.batch.engine.BatchEngine;
import com.garletia.module.batch.engine.BatchJobAdapter;
import com.garletia.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.module.batch.engine.BatchProcessingTemplate;
import com.garletia.module.batch.engine.BatchStepAdapter;
import com.garletia.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.module.batch.exception.BatchException;
import com.garletia.module.batch.exception.ExceptionHistory;
import com.garletia.module.batch.record.BatchUtils;
import com.garletia.module.batch.record.Record;
import com.garletia.module.batch.record.RecordFilteringStrategy;
import com.garletia.module.batch.reporting.StepExceptionReporter;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.context.notification.FlowTraceManager;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.processor.MessageProcessorChain;
import org.mule.api.processor.MessageProcessorPathElement;
import org.mule.processor.AbstractMessageProcessorOwner;
import org.mule.processor.chain.PathSkipMessageProcessorChainBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultBatchStep extends AbstractMessageProcessorOwner implements BatchStepAdapter
{

    private static final Logger logger = LoggerFactory.getLogger(DefaultBatchStep.class);

    private String name;
    private BatchStepCommit batchStepCommit;
    private List<MessageProcessor> messageProcessors;

    /**
     * Default acceptance rule, combined in createFilteringStrategy with whichever expression is
     * configured.
     */
    private AcceptRecordPolicy acceptPolicy = AcceptRecordPolicy.NO_FAILURES;
    private String filterExpression;
    private String acceptExpression;
    private BatchStep nextStep;
    private BatchProcessingTemplate processingTemplate;
    /**
     * Built in initialise from messageProcessors; it is the single owned processor reported to the
     * superclass and the chain the processing template runs.
     */
    private MessageProcessorChain messageProcessorChain;
    private RecordFilteringStrategy recordFilteringStrategy;
    private BatchEngine batchEngine;
    /**
     * Constructed with this step and replaceable through setExceptionReporter, which must happen
     * before initialise hands the reporter to the commit.
     */
    private StepExceptionReporter exceptionReporter = new StepExceptionReporter(this, logger);
    private boolean last = false;
    private BatchJobAdapter job;

    @Override
    public void initialise() throws InitialisationException
    {
        try
        {
            // The chain is built before super.initialise() because getOwnedMessageProcessors
            // returns it, so the superclass sees the built chain.
            messageProcessorChain = new PathSkipMessageProcessorChainBuilder().chain(messageProcessors).build();
            super.initialise();
            // Throws IllegalStateException when both expressions are set; the catch below turns
            // that into an InitialisationException.
            recordFilteringStrategy = createFilteringStrategy();
            initStepCommit();

            // Registered against this step's job: a stopped instance releases its reporter state
            // and commit resources, while a finished instance only clears the reporter.
            batchEngine.addBatchProcessingListener(this.job, new BaseBatchProcessingListener()
            {
                @Override
                public void onJobStopped(BatchJobInstanceAdapter instance)
                {
                    releaseResources(instance);
                }

                @Override
                public void onJobFinished(BatchJobInstanceAdapter instance)
                {
                    exceptionReporter.reset(instance);
                }
            });

            // Created last, after the chain exists, since the template receives
            // messageProcessorChain when constructed.
            processingTemplate = createProcessingTemplate();
        }
        catch (Exception e)
        {
            throw new InitialisationException(e, this);
        }
    }

    private BatchProcessingTemplate createProcessingTemplate()
    {
        return new BatchProcessingTemplate(messageProcessorChain, muleContext)
        {
            @Override
            protected void before(BatchJobInstanceAdapter jobInstance, MuleEvent event) throws MuleException
            {
                // Opens a flow trace named after this step, which onFinally closes below.
                super.before(jobInstance, event);
                FlowTraceManager flowTraceManager = getMuleContext().getFlowTraceManager();
                flowTraceManager.onFlowStart(event, DefaultBatchStep.this.getName());
            }

            @Override
            protected void onSuccess(BatchJobInstanceAdapter jobInstance, MuleEvent originalEvent, MuleEvent responseEvent) throws MuleException
            {
                // On success the record's payload becomes the payload the chain returned, so the
                // next step sees the transformed value.
                Record record = BatchUtils.getRecord(originalEvent.getMessage());
                record.setPayload(responseEvent.getMessage().getPayload());
            }

            @Override
            protected void onException(BatchJobInstanceAdapter jobInstance, Exception e, MuleEvent originalEvent, MuleEvent responseEvent) throws MuleException
            {
                // On failure the record keeps the payload of the event that entered the chain. The
                // exception is then announced as STEP_RECORD_FAILED and rethrown so onRecord marks
                // the record failed and reports it, once.
                Record record = BatchUtils.getRecord(originalEvent.getMessage());
                Object payload = originalEvent.getMessage().getPayload();
                record.setPayload(payload);

                BatchException batchException = BatchUtils.toBatchException(e, jobInstance);
                muleContext.fireNotification(new BatchNotification(jobInstance, DefaultBatchStep.this, record, batchException, BatchNotification.STEP_RECORD_FAILED));

                throw batchException;
            }

            @Override
            protected void onFinally(BatchJobInstanceAdapter jobInstance, MuleEvent originalEvent, MuleEvent resultEvent) throws MuleException
            {
                // Trace completion is keyed on the original event, the same event that was passed
                // to onFlowStart.
                super.onFinally(jobInstance, originalEvent, resultEvent);
                FlowTraceManager flowTraceManager = getMuleContext().getFlowTraceManager();
                flowTraceManager.onFlowComplete(originalEvent);
            }
        };
    }

    private void initStepCommit() throws InitialisationException
    {
        // The commit is optional; when present it receives the same flow construct, context,
        // engine and reporter this step uses, and is then initialised.
        if (batchStepCommit != null)
        {
            batchStepCommit.setFlowConstruct(getFlowConstruct());
            batchStepCommit.setMuleContext(muleContext);
            batchStepCommit.setStep(this);
            batchStepCommit.setBatchEngine(batchEngine);
            batchStepCommit.setExceptionReporter(exceptionReporter);
            batchStepCommit.initialise();
        }
    }

    @Override
    public synchronized void releaseResources(BatchJobInstanceAdapter jobInstance)
    {
        this.exceptionReporter.reset(jobInstance);
        if (batchStepCommit != null)
        {
            batchStepCommit.releaseResources(jobInstance);
        }
    }

    @Override
    public void addMessageProcessorPathElements(MessageProcessorPathElement pathElement)
    {
        super.addMessageProcessorPathElements(pathElement);
        if (batchStepCommit != null)
        {
            // The commit is added as the child that follows the chain's processors: with three
            // processors its path element is named 3, and with a null list it is 0.
            int index = 0;
            List<MessageProcessor> processors = messageProcessorChain.getMessageProcessors();
            if (processors != null)
            {
                index = processors.size();
            }
            MessageProcessorPathElement commitPathElement = pathElement.addChild(String.valueOf(index));
            batchStepCommit.addMessageProcessorPathElements(commitPathElement);
        }
    }

    private RecordFilteringStrategy createFilteringStrategy()
    {
        final boolean hasFilteringExpression = !StringUtils.isBlank(filterExpression);
        final boolean hasAcceptExpression = !StringUtils.isBlank(acceptExpression);

        if (hasFilteringExpression && hasAcceptExpression)
        {
            throw new IllegalStateException(String.format("filterExpression and acceptExpression cannot be set at the same time. Also notice that filterExpression is deprecated and will be removed in Mule 4. Please change step %s to use acceptExpression only", getName()));
        }

        String expression = null;
        boolean isDeprecatedExpression = false;

        // acceptExpression takes precedence. filterExpression is used only when it is the sole
        // expression, and is then flagged as deprecated. With neither set, the strategy is given a
        // null expression together with the policy.
        if (hasAcceptExpression)
        {
            expression = acceptExpression;
        }
        else if (hasFilteringExpression)
        {
            logger.warn(String.format("filter-expression attribute is deprecated and will be removed in Mule 4. Please use accept-expression instead. Please change step %s to use acceptExpression only", getName()));
            expression = filterExpression;
            isDeprecatedExpression = true;
        }

        return new RecordFilteringStrategy(this.acceptPolicy, expression, muleContext.getExpressionLanguage(), isDeprecatedExpression);
    }

    @Override
    public void start() throws MuleException
    {
        // Owned processors are started only when the superclass reports any; the commit is started
        // after them either way.
        if (getOwnedObjects() != null)
        {
            super.start();
        }
        if (batchStepCommit != null)
        {
            batchStepCommit.start();
        }
    }

    @Override
    public void stop() throws MuleException
    {
        // Stops in the same order as start: owned processors first, then the commit.
        super.stop();
        if (batchStepCommit != null)
        {
            batchStepCommit.stop();
        }
    }

    @Override
    public void dispose()
    {
        super.dispose();

        if (batchStepCommit != null)
        {
            batchStepCommit.dispose();
        }
    }

    public Record onRecord(Record record, BatchTransactionContext ctx) throws MuleException
    {
        BatchJobInstanceAdapter jobInstance = ctx.getJobInstance();
        try
        {
            // There are three outcomes. The record is returned unchanged when processRecord yields
            // no event (as for a record the filter rejects) or when the step has no commit. The
            // method returns null once the commit has taken the record. The record is returned
            // marked as failed when either processing or the commit add throws.
            if (processRecord(record, jobInstance) == null || batchStepCommit == null)
            {
                return record;
            }
            try
            {
                batchStepCommit.add(record, ctx);
                return null;
            }
            catch (Exception e)
            {
                // A failure while adding to the commit is handled here rather than by the outer
                // catch, so it is recorded without the debug log below.
                handleRecordException(record, jobInstance, e);
                return record;
            }
        }
        catch (Exception e)
        {
            // Reached by exceptions from processRecord, including the BatchException that
            // onException rethrows after announcing the failure.
            handleRecordException(record, jobInstance, e);
            if (logger.isDebugEnabled())
            {
                logger.debug(String.format("Exception found in step %s processing record for instance %s of job %s. Record has been marked as failed in the step",
                        this.name, jobInstance.getId(), jobInstance.getOwnerJobName()), e);
            }
            return record;
        }
    }

    private void handleRecordException(Record record, BatchJobInstanceAdapter jobInstance, Exception e)
    {
        record.markAsFailedInStep(this, e);
        exceptionReporter.report(jobInstance, e);
    }

    @Override
    public boolean finishIfCompleted(BatchJobInstanceAdapter jobInstance, BatchTransactionContext ctx)
    {
        // Records still held in the commit count toward completion: with a record count of 100, 95
        // received records and 5 buffered, 95 + 5 >= 100 and the step is complete.
        long stepBatchSize = batchStepCommit != null ? batchStepCommit.size(jobInstance) : 0;
        boolean isCompleted = isCompletedFor(jobInstance, stepBatchSize);
        if (isCompleted)
        {
            if (logger.isInfoEnabled())
            {
                logger.info(String.format("Step %s finished processing all records for instance %s of job %s", this.name, jobInstance.getId(), jobInstance.getOwnerJobName()));
            }
            // Completion fires STEP_JOB_END, clears the reporter for the instance and flushes the
            // commit buffer, in that order.
            muleContext.fireNotification(new BatchNotification(jobInstance, this, BatchNotification.STEP_JOB_END));
            exceptionReporter.reset(jobInstance);
            flushCommit(jobInstance);

            // Queues are disposed only when the instance status is no longer executable.
            if (!jobInstance.getStatus().isExecutable())
            {
                batchEngine.getBatchQueueManager().disposeQueues(ctx);
            }
        }

        return isCompleted;
    }

    private MuleEvent processRecord(Record record, BatchJobInstanceAdapter jobInstance) throws Exception
    {
        // The record is marked as seen by this step before the filter runs, so rejected records
        // are marked too.
        record.markAsProcessedByStep(this);

        muleContext.fireNotification(new BatchNotification(jobInstance, this, record, BatchNotification.STEP_RECORD_START));
        MuleEvent event = batchEngine.createEvent(record, jobInstance);
        MuleEvent responseEvent = null;
        // A rejected record skips the chain and leaves responseEvent null, which onRecord treats
        // as nothing to commit.
        if (recordFilteringStrategy.acceptRecord(event, record))
        {
            responseEvent = processingTemplate.process(jobInstance, event);
        }
        // Skipped when the template throws, so a failing record gets STEP_RECORD_START without
        // STEP_RECORD_END.
        muleContext.fireNotification(new BatchNotification(jobInstance, this, record, BatchNotification.STEP_RECORD_END));

        return responseEvent;
    }

    private void flushCommit(BatchJobInstanceAdapter jobInstance)
    {
        if (batchStepCommit != null)
        {
            batchStepCommit.flush(jobInstance);
        }
    }

    private boolean isCompletedFor(BatchJobInstance jobInstance, long batchCommitSize)
    {
        // Progress is read from the instance result entry keyed by this step's name.
        BatchStepResult result = jobInstance.getResult().getResultForStep(this.name);
        return result.getReceivedRecords() + batchCommitSize >= jobInstance.getRecordCount();
    }

    @Override
    protected List<MessageProcessor> getOwnedMessageProcessors()
    {
        // Exposes the built chain as the sole owned processor, so lifecycle calls handled by the
        // superclass reach the configured processors through it.
        return Collections.<MessageProcessor>singletonList(this.messageProcessorChain);
    }

    public void setMessageProcessors(List<MessageProcessor> messageProcessors)
    {
        this.messageProcessors = messageProcessors;
    }

    public void setBatchStepCommit(BatchStepCommit batchStepCommit)
    {
        this.batchStepCommit = batchStepCommit;
    }

    public void setAcceptPolicy(AcceptRecordPolicy acceptPolicy)
    {
        this.acceptPolicy = acceptPolicy;
    }

    @Deprecated
    public void setFilterExpression(String expression)
    {
        filterExpression = expression;
    }

    public void setAcceptExpression(String expression)
    {
        acceptExpression = expression;
    }

    @Override
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setBatchEngine(BatchEngine batchEngine)
    {
        this.batchEngine = batchEngine;
    }

    public void setLast(boolean last)
    {
        this.last = last;
    }

    @Override
    public boolean isLast()
    {
        return this.last;
    }

    public void setNextStep(BatchStep nextStep)
    {
        this.nextStep = nextStep;
    }

    @Override
    public BatchStep getNextStep()
    {
        return this.nextStep;
    }

    public ExceptionHistory getExceptionHistory(BatchJobInstanceAdapter jobInstance)
    {
        return exceptionReporter.getExceptionHistory(jobInstance);
    }

    public BatchStepCommit getBatchStepCommit()
    {
        return batchStepCommit;
    }

    public BatchEngine getBatchEngine()
    {
        return this.batchEngine;
    }

    public void setJob(BatchJobAdapter job)
    {
        this.job = job;
    }

    public void setExceptionReporter(StepExceptionReporter exceptionReporter)
    {
        this.exceptionReporter = exceptionReporter;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equality is by name against any BatchStep, so this step equals any step object reporting
        // the same name; hashCode uses the same name to stay consistent with it.
        if (obj instanceof BatchStep)
        {
            return this.name.equals(((BatchStep) obj).getName());
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        return name.hashCode();
    }

}
