/*
 * Runs a batch job as a flow construct that is synchronous from the caller's side. Initialisation
 * wires the input block, the steps taken from the record processors, the on-complete block, the
 * batch engine and a threading profile, then builds a processor path map. A message source hands
 * each event to a listener that calls execute. execute has the engine create a job instance, run
 * the input phase, load records unless the input failed, and release the instance's queue broker
 * once it is no longer executable. Start, stop and dispose walk the step list that only
 * initialisation fills in, so initialise must run first.
 */
package com.garletia.module.batch;

import com.garletia.module.batch.api.BatchJobInstance;
import com.garletia.module.batch.api.BatchStep;
import com.garletia.module.batch.engine.BatchEngine;
import com.garletia.module.batch.engine.BatchJobAdapter;
import com.garletia.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.module.batch.engine.BatchStepAdapter;
import com.garletia.module.batch.engine.history.HistoryExpirationCriteria;
import com.garletia.module.batch.engine.history.HistoryExpirationPolicy;
import com.garletia.module.batch.scheduling.BatchJobInstanceSchedulingStrategy;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.xml.namespace.QName;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.mule.DefaultMuleEvent;
import org.mule.api.AnnotatedObject;
import org.mule.api.DefaultMuleException;
import org.mule.api.ExceptionPayload;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleRuntimeException;
import org.mule.api.config.ConfigurationException;
import org.mule.api.config.ThreadingProfile;
import org.mule.api.construct.FlowConstructAware;
import org.mule.api.construct.MessageProcessorPathResolver;
import org.mule.api.context.MuleContextAware;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.processor.DefaultMessageProcessorPathElement;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.processor.MessageProcessorContainer;
import org.mule.api.processor.MessageProcessorPathElement;
import org.mule.api.processor.NamedStageNameSource;
import org.mule.api.processor.ProcessingDescriptor;
import org.mule.api.processor.SequentialStageNameSource;
import org.mule.api.processor.StageNameSource;
import org.mule.api.processor.StageNameSourceProvider;
import org.mule.api.source.MessageSource;
import org.mule.config.MutableThreadingProfile;
import org.mule.config.i18n.MessageFactory;
import org.mule.construct.AbstractFlowConstruct;
import org.mule.util.NotificationUtils;
import org.mule.util.Preconditions;
import org.mule.util.UUID;

/**
 * Implementation of {@link BatchJobAdapter}
 */
public class DefaultBatchJob extends AbstractFlowConstruct implements MuleContextAware, BatchJobAdapter, ProcessingDescriptor,
                                                                      MessageProcessorPathResolver, MessageProcessorContainer,
                                                                      StageNameSourceProvider
{

    /**
     * Base for the listener built in acceptMessageSource; it forwards every annotation call to the
     * enclosing job, so the listener reports and changes the job's own annotations.
     */
    private abstract class MessageSourceListener implements MessageProcessor, AnnotatedObject
    {

        public Object getAnnotation(QName name)
        {
            return DefaultBatchJob.this.getAnnotation(name);
        }

        public Map<QName, Object> getAnnotations()
        {
            return DefaultBatchJob.this.getAnnotations();
        }

        public void setAnnotations(Map<QName, Object> annotations)
        {
            DefaultBatchJob.this.setAnnotations(annotations);
        }

    }

    private static final String CONSTRUCT_TYPE = "Batch";

    /**
     * Defaults to 0; in this class it is only stored by setMaxFailedRecords and exposed through
     * getMaxFailedRecords.
     */
    private int maxFailedRecords = 0;
    /**
     * Fixed at construction and checked to be at least 1.
     */
    private final int blockSize;
    /**
     * When null or blank, generateJobInstanceId falls back to a random UUID; otherwise the value
     * is checked as an expression during initialisation.
     */
    private String jobInstanceIdExpression = null;

    private List<BatchStepAdapter> steps;
    /**
     * Keyed by step name and filled by initSteps, so getStepById only succeeds after
     * initialisation.
     */
    private Map<String, BatchStepAdapter> stepsById = new HashMap<String, BatchStepAdapter>();

    private BatchRecordProcessors recordProcessors;
    private BatchInputBlock inputBlock;
    /**
     * Set by acceptMessageSource; it appears in the path map only if it was set before
     * initialisation and an input block exists.
     */
    private MessageProcessor inputListenerProcessor;
    private BatchMessageBlock onCompleteBlock;
    private ThreadingProfile threadingProfile;
    private MuleContext muleContext;
    private BatchJobInstanceSchedulingStrategy batchJobInstanceSchedulingStrategy;
    private HistoryExpirationPolicy historyExpirationPolicy;
    private BatchEngine batchEngine;
    private final StageNameSource sequentialStageNameSource;
    /**
     * Built at the end of doInitialise; getProcessorPath resolves processors against it.
     */
    private NotificationUtils.FlowMap processorPathMap;

    public DefaultBatchJob(String name, MuleContext muleContext)
    {
        // Uses the default block size from BatchProperties.
        this(name, BatchProperties.DEFAULT_BLOCK_SIZE, muleContext);
    }

    public DefaultBatchJob(String name, int blockSize, MuleContext muleContext)
    {
        // The parent constructor runs first, so a block size below 1 is rejected only after the
        // construct has been created.
        super(name, muleContext);
        Preconditions.checkArgument(blockSize >= 1, "blockSize cannot be lower than 1");
        this.blockSize = blockSize;
        this.sequentialStageNameSource = new SequentialStageNameSource(name);
    }

    public DefaultBatchJob(String name, String blockSize, MuleContext muleContext)
    {
        // Integer.parseInt throws NumberFormatException for text that is not a number; "0" parses
        // but then fails the block size check in the other constructor.
        this(name, Integer.parseInt(blockSize), muleContext);
    }

    /**
     * The order matters: the engine must be looked up before initSteps hands it to each step, and
     * the path map comes last because it walks the blocks and the steps.
     */
    @Override
    public void doInitialise() throws InitialisationException
    {
        try
        {
            super.doInitialise();
        }
        catch (MuleException e)
        {
            // Wraps the parent's MuleException so that callers only see InitialisationException.
            throw new InitialisationException(e, this);
        }

        validateJobInstanceIdExpression();

        initDependencies();

        if (inputBlock != null)
        {
            inputBlock.setFlowConstruct(this);
            inputBlock.setBatchJob(this);
            inputBlock.initialise();
        }
        if (onCompleteBlock != null)
        {
            onCompleteBlock.setFlowConstruct(this);
            onCompleteBlock.initialise();
        }
        initSteps();
        initThreadingProfile();

        createProcessorPathMap();
    }

    /**
     * A blank expression is accepted; any other value must be recognised as an expression by the
     * context's expression manager, so plain literal text fails initialisation.
     */
    private void validateJobInstanceIdExpression() throws InitialisationException
    {
        if (!StringUtils.isBlank(jobInstanceIdExpression) && !muleContext.getExpressionManager().isExpression(jobInstanceIdExpression))
        {
            throw new InitialisationException(new ConfigurationException(
                    MessageFactory.createStaticMessage(String.format(
                            "Batch Job '%s' contains a %s attribute which is not a valid MEL expression. "
                            + "Expressions are required for that attribute", this.name, BatchProperties.BATCH_JOB_INSTANCE_ID_ATTRIBUTE_NAME))), this);

        }
    }

    /**
     * When no profile is given, copies the context's default receiver profile and makes it wait
     * without a time limit when the pool is exhausted. A supplied profile is kept exactly as
     * given, and only a warning is logged if its exhaustion action or wait timeout differ.
     */
    private void initThreadingProfile()
    {
        if (this.threadingProfile == null)
        {
            this.threadingProfile = new MutableThreadingProfile(muleContext.getDefaultMessageReceiverThreadingProfile());
            this.threadingProfile.setPoolExhaustedAction(ThreadingProfile.WHEN_EXHAUSTED_WAIT);
            this.threadingProfile.setThreadWaitTimeout(-1L);
        }
        else if ((this.threadingProfile.getPoolExhaustedAction() != ThreadingProfile.WHEN_EXHAUSTED_WAIT)
                 || (this.threadingProfile.getThreadWaitTimeout() != -1L))
        {
            logger.warn(String.format(
                    "You provided a Threading Profile for batch job %s which has %d as pool exhaustion action "
                    + "and %d as thread wait timeout. Our tests show that Batch has better performance when those values are set to %d and %d respectevely."
                    + "You should profile  your application to verify that this threading profile is actually the best option " + "for your application",
                    this.name, this.threadingProfile.getPoolExhaustedAction(), this.threadingProfile.getThreadWaitTimeout(),
                    ThreadingProfile.WHEN_EXHAUSTED_WAIT, -1));
        }
    }

    @Override
    protected void doStart() throws MuleException
    {
        // Steps are started before the input and on-complete blocks, so every step is running
        // before the blocks start.
        super.doStart();
        for (BatchStep step : this.steps)
        {
            startIfStartable(step);
        }

        startIfStartable(this.inputBlock);
        startIfStartable(this.onCompleteBlock);
    }

    @Override
    protected void doStop() throws MuleException
    {
        // Stops the blocks before the steps, the reverse of the start order, so no block keeps
        // running after the steps behind it have stopped.
        stopIfStoppable(this.inputBlock);
        stopIfStoppable(this.onCompleteBlock);
        for (BatchStep step : this.steps)
        {
            stopIfStoppable(step);
        }
        super.doStop();
    }

    @Override
    protected void doDispose()
    {
        // Blocks are disposed before the steps, and the parent is disposed last.
        disposeIfDisposable(this.inputBlock);
        disposeIfDisposable(this.onCompleteBlock);
        for (BatchStep step : this.steps)
        {
            disposeIfDisposable(step);
        }
        super.doDispose();
    }

    protected void initDependencies() throws InitialisationException
    {
        // The engine is fetched from the registry under the BATCH_ENGINE key, which replaces any
        // engine passed earlier to setBatchEngine.
        this.batchEngine = muleContext.getRegistry().lookupObject(BatchProperties.BATCH_ENGINE);

        if (this.historyExpirationPolicy == null)
        {
            // With no configured policy, job history expires after 7 days.
            this.historyExpirationPolicy = new HistoryExpirationPolicy(new HistoryExpirationCriteria(7L, TimeUnit.DAYS));
        }
    }

    @Override
    public void acceptMessageSource(MessageSource messageSource) throws InitialisationException
    {
        // Sources that need a flow construct are bound to this job before the listener is
        // attached.
        if (messageSource instanceof FlowConstructAware)
        {
            ((FlowConstructAware) messageSource).setFlowConstruct(this);
        }

        this.inputListenerProcessor = new MessageSourceListener()
        {

            @Override
            public MuleEvent process(MuleEvent event) throws MuleException
            {
                // The returned job instance is dropped; failures are detected only through the
                // exception payload on the incoming event's message.
                DefaultBatchJob.this.execute(event);

                ExceptionPayload exceptionPayload = event.getMessage().getExceptionPayload();
                if (exceptionPayload != null)
                {
                    Throwable e = exceptionPayload.getException();
                    if (e != null)
                    {
                        // A MuleException is rethrown unchanged and any other throwable is wrapped
                        // in DefaultMuleException; with no payload, or a payload without an
                        // exception, the event is returned.
                        if (e instanceof MuleException)
                        {
                            throw (MuleException) e;
                        }
                        else
                        {
                            throw new DefaultMuleException(e);
                        }
                    }
                }
                return event;
            }
        };

        messageSource.setListener(this.inputListenerProcessor);
    }

    /**
     * Indexes the steps by name and links each DefaultBatchStep to the one after it, marking the
     * final step as last. For steps A, B, C: A points to B, B points to C, and C is flagged last.
     * Steps of other types are only indexed and initialised.
     */
    private void initSteps() throws InitialisationException
    {
        this.steps = this.recordProcessors.getSteps();
        validateSteps();

        int stepCount = this.steps.size();
        for (int i = 0; i < stepCount; i++)
        {
            BatchStepAdapter step = this.steps.get(i);
            this.stepsById.put(step.getName(), step);
            if (step instanceof DefaultBatchStep)
            {
                DefaultBatchStep defaultStep = (DefaultBatchStep) step;

                defaultStep.setFlowConstruct(this);
                defaultStep.setMuleContext(muleContext);
                defaultStep.setBatchEngine(batchEngine);
                defaultStep.setJob(this);
                if (i + 1 < stepCount)
                {
                    defaultStep.setNextStep(this.steps.get(i + 1));
                }
                else
                {
                    defaultStep.setLast(true);
                }
            }
            // Initialisation runs after the wiring, so a step already knows its job, engine and
            // next step when it initialises.
            initialiseIfInitialisable(step);
        }
    }

    /**
     * Rejects a null or empty step list and duplicate step names; duplicates would otherwise
     * overwrite each other in stepsById. Because a TreeSet with natural ordering is used, a null
     * step name raises NullPointerException.
     */
    private void validateSteps()
    {
        if (CollectionUtils.isEmpty(this.steps))
        {
            throw new IllegalArgumentException(String.format("Batch Job %s has to have at least one step", this.getName()));
        }

        Set<String> ids = new TreeSet<String>();
        for (BatchStep step : this.steps)
        {
            String name = step.getName();
            if (ids.contains(name))
            {
                throw new IllegalArgumentException(String.format(
                        "Batch job %s already has a step with name '%s. Two steps cannot share the same name", this.getName(),
                        name));
            }
            ids.add(name);
        }
    }

    /**
     * Works on a new event bound to this job. The phases run in order input, then load, and load
     * is skipped when the input phase left the status as a failure.
     */
    @Override
    public BatchJobInstance execute(MuleEvent muleEvent) throws MuleException
    {
        // work on a new event bound to this job instead of the one passed in
        muleEvent = new DefaultMuleEvent(muleEvent, this, null, null);
        BatchJobInstanceAdapter jobInstance = batchEngine.createNewJobInstance(this, muleEvent);
        // The event returned by the input phase, not the original one, is what the load phase
        // receives.
        muleEvent = batchEngine.processInput(this, jobInstance, muleEvent);
        if (!jobInstance.getStatus().isFailure())
        {
            jobInstance = batchEngine.load(jobInstance, muleEvent);
        }

        // A non-executable instance cannot go further, so its queue broker is disposed here,
        // whether the input failed or loading finished it.
        if(!jobInstance.getStatus().isExecutable())
        {
        	batchEngine.getBatchQueueManager().disposeBroker(jobInstance);
        }
        
        return jobInstance;

    }

    public String getConstructType()
    {
        return CONSTRUCT_TYPE;
    }

    public StageNameSource getAsyncStageNameSource()
    {
        // One shared sequential source serves every call without a name.
        return sequentialStageNameSource;
    }

    public StageNameSource getAsyncStageNameSource(String asyncName)
    {
        // Each call creates a new named source tied to this job's name.
        return new NamedStageNameSource(name, asyncName);
    }

    @Override
    public BatchMessageBlock getOnCompleteBlock()
    {
        return onCompleteBlock;
    }

    @Override
    public BatchInputBlock getInputBlock()
    {
        return inputBlock;
    }

    public void setOnCompleteBlock(BatchMessageBlock onCompleteBlock)
    {
        this.onCompleteBlock = onCompleteBlock;
    }

    @Override
    public BatchStepAdapter getStepById(String stepId)
    {
        // Step ids are step names, because initSteps keys this map by getName.
        BatchStepAdapter step = this.stepsById.get(stepId);
        if (step == null)
        {
            // An unknown id, or any lookup made before initialisation, throws
            // IllegalArgumentException.
            throw new IllegalArgumentException(String.format("There's no step with id %s in batch job %s", stepId, this.name));
        }
        return step;
    }

    @Override
    public List<BatchStep> getSteps()
    {
        // Reads the steps straight from the record processors, so it does not depend on
        // initialisation, and returns a read-only view.
        return Collections.<BatchStep> unmodifiableList(recordProcessors.getSteps());
    }

    @Override
    public BatchEngine getBatchEngine()
    {
        return this.batchEngine;
    }

    /**
     * Without an expression, each call returns a new UUID. Otherwise the expression is evaluated
     * against the event, and the result must be a non-blank String: an expression yielding the
     * Integer 42 is rejected rather than converted, and null or "  " are rejected too, each with
     * MuleRuntimeException.
     */
    @Override
    public String generateJobInstanceId(MuleEvent event)
    {
        if (StringUtils.isBlank(jobInstanceIdExpression))
        {
            return UUID.getUUID();
        }
        else
        {
            Object jobInstanceId = muleContext.getExpressionLanguage().evaluate(jobInstanceIdExpression, event);
            if (jobInstanceId == null)
            {
                throw new MuleRuntimeException(
                        MessageFactory.createStaticMessage(String.format("Batch job '%s' contains a %s expression which returned "
                                                                         + "null. Please upgrade the expression to return not null values.", this.name,
                                BatchProperties.BATCH_JOB_INSTANCE_ID_ATTRIBUTE_NAME)));
            }

            if (!(jobInstanceId instanceof String))
            {
                throw new MuleRuntimeException(
                        MessageFactory.createStaticMessage(String.format("Batch job '%s' contains a %s expression which returned a "
                                                                         + "value of type '%s' but String is expected. Please upgrade your expression.", this.name,
                                BatchProperties.BATCH_JOB_INSTANCE_ID_ATTRIBUTE_NAME, jobInstanceId.getClass().getName())));
            }

            String idString = (String) jobInstanceId;
            if (StringUtils.isBlank(idString))
            {
                throw new MuleRuntimeException(
                        MessageFactory.createStaticMessage(String.format("Batch job '%s' contains a %s expression which returned a "
                                                                         + "blank String. Please upgrade your expression to return a valid id.", this.name,
                                BatchProperties.BATCH_JOB_INSTANCE_ID_ATTRIBUTE_NAME)));
            }

            return idString;
        }
    }

    public void setBatchEngine(BatchEngine batchEngine)
    {
        // initDependencies overwrites this value during initialisation.
        this.batchEngine = batchEngine;
    }

    public void setInputBlock(BatchInputBlock inputBlock)
    {
        this.inputBlock = inputBlock;
    }

    public void setThreadingProfile(ThreadingProfile threadingProfile)
    {
        // Must be called before initialisation to be kept; otherwise initThreadingProfile installs
        // a default.
        this.threadingProfile = threadingProfile;
    }

    @Override
    public ThreadingProfile getThreadingProfile()
    {
        return threadingProfile;
    }

    public void setRecordProcessors(BatchRecordProcessors recordProcessors)
    {
        this.recordProcessors = recordProcessors;
    }

    @Override
    public int getMaxFailedRecords()
    {
        return maxFailedRecords;
    }

    @Override
    public int getBlockSize()
    {
        return blockSize;
    }

    public void setMaxFailedRecords(int maxFailures)
    {
        this.maxFailedRecords = maxFailures;
    }

    @Override
    public void setMuleContext(MuleContext context)
    {
        this.muleContext = context;
    }

    public boolean isSynchronous()
    {
        // Always reported as synchronous.
        return true;
    }

    private void createProcessorPathMap()
    {
        // The root element carries the job name and no processor; the listener is added under it
        // as the child "~".
        DefaultMessageProcessorPathElement pipeLinePathElement = new DefaultMessageProcessorPathElement(null, getName());

        if (inputBlock != null && inputListenerProcessor != null)
        {
            pipeLinePathElement.addChild(new DefaultMessageProcessorPathElement(inputListenerProcessor, "~"));
        }

        addMessageProcessorPathElements(pipeLinePathElement);
        processorPathMap = NotificationUtils.buildPathResolver(pipeLinePathElement);
    }

    @Override
    public BatchJobInstanceSchedulingStrategy getBatchJobInstanceSchedulingStrategy()
    {
        return batchJobInstanceSchedulingStrategy;
    }

    public void setBatchJobInstanceSchedulingStrategy(BatchJobInstanceSchedulingStrategy batchJobInstanceSchedulingStrategy)
    {
        this.batchJobInstanceSchedulingStrategy = batchJobInstanceSchedulingStrategy;
    }
    
    public String getProcessorPath(MessageProcessor processor)
    {
        return processorPathMap.resolvePath(processor);
    }

    /**
     * Adds "input" and "on-complete" children when those blocks exist, then a "process-records"
     * child with one child per step named by its zero-based position, so the second step sits
     * under "1". Each step is cast to MessageProcessorContainer, and a step of any other type
     * throws ClassCastException.
     */
    @Override
    public void addMessageProcessorPathElements(MessageProcessorPathElement pathElement)
    {
        if (inputBlock != null)
        {
            final MessageProcessorPathElement input = pathElement.addChild("input");
            inputBlock.addMessageProcessorPathElements(input);
        }

        if (onCompleteBlock != null)
        {
            final MessageProcessorPathElement onComplete = pathElement.addChild("on-complete");
            onCompleteBlock.addMessageProcessorPathElements(onComplete);
        }

        final MessageProcessorPathElement processRecords = pathElement.addChild("process-records");
        int stepIndex = 0;
        for (BatchStep step : steps)
        {
            final MessageProcessorPathElement stepElement = processRecords.addChild(String.valueOf(stepIndex));

            ((MessageProcessorContainer) step).addMessageProcessorPathElements(stepElement);

            stepIndex++;
        }
    }

    /**
     * Checked during doInitialise; a blank value means ids are UUIDs.
     */
    public void setJobInstanceIdExpression(String jobInstanceIdExpression)
    {
        this.jobInstanceIdExpression = jobInstanceIdExpression;
    }

    /**
     * Holds the 7-day default after initialisation if none was set.
     */
    @Override
    public HistoryExpirationPolicy getHistoryExpirationPolicy() {
		return historyExpirationPolicy;
	}

	/**
	 * Must be set before initialisation to take the place of the 7-day default.
	 */
	public void setHistoryExpirationPolicy(
			HistoryExpirationPolicy historyExpirationPolicy) {
		this.historyExpirationPolicy = historyExpirationPolicy;
	}
    
}
