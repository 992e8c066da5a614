package com.garletia.module.batch.engine;

import com.garletia.module.batch.exception.BatchException;
import com.garletia.module.batch.exception.BatchFailureHandlingException;

import java.io.ByteArrayOutputStream;

import org.mule.OptimizedRequestContext;
import org.mule.api.ExceptionPayload;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.context.notification.FlowTraceManager;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.transport.OutputHandler;
import org.mule.api.util.StreamCloserService;
import org.mule.transport.NullPayload;

/**
 * Template to extract common stuff from executing processing lifecycle of batch job instances.
 * Handles both exception and success cases by delegation into onXXX methods.
 */
public abstract class BatchProcessingTemplate
{

    private final MessageProcessor messageProcessor;
    protected final MuleContext muleContext;
    private final StreamCloserService closer;

    public BatchProcessingTemplate(MessageProcessor processor, MuleContext muleContext)
    {
        this.messageProcessor = processor;
        this.muleContext = muleContext;
        this.closer = muleContext.getStreamCloserService();
    }

    /**
     * Executes a given batch job instance by processing successfully the job's first processor, IE: everything it's not a step.
     * Successful and exception cases handled in this class also delegate to onXXXX after performing some common stuff
     *
     * @param jobInstance the records
     * @param event       mule message with information about the records to be processed
     * @return the {@link MuleEvent} produced by the execution
     * @see #onSuccess(BatchJobInstanceAdapter, MuleEvent, MuleEvent)
     * @see #onException(BatchJobInstanceAdapter, Exception, MuleEvent, MuleEvent)
     */
    public MuleEvent process(BatchJobInstanceAdapter jobInstance, MuleEvent event) throws MuleException
    {
        MuleEvent resultEvent = null;
        try
        {
            before(jobInstance, event);
            // Binds the event to the current thread's request context so processors reading the
            // thread-bound event see this one.
            OptimizedRequestContext.unsafeSetEvent(event);
            resultEvent = messageProcessor.process(event);
            if (resultEvent == null)
            {
                // A processor may return null. The original event is used instead, so the handlers
                // below and onFinally always get a non-null result once processing returns.
                resultEvent = event;
            }

            // Failure can also arrive as an exception payload on a returned message rather than a
            // thrown exception.
            final ExceptionPayload exception = resultEvent.getMessage().getExceptionPayload();
            if (exception != null)
            {
                Throwable t = exception.getException();
                // A Throwable that is not an Exception, such as an Error, is wrapped so
                // onException always receives an Exception.
                final Exception e = t instanceof Exception ? (Exception) t : new BatchException(t, jobInstance);
                handleException(jobInstance, e, event, resultEvent);
            }
            else
            {
                handleSuccess(jobInstance, event, resultEvent);
            }
        }
        catch (Exception e)
        {
            // A failure from the handlers above, once resultEvent is set, has already been through
            // onException, so it is rethrown rather than handled again.
            if (resultEvent != null)
            {
                throw e;
            }
            // If processing threw, resultEvent is still null here, so onException implementations
            // must accept a null result.
            handleException(jobInstance, e, event, resultEvent);
        }
        finally
        {
            // Always runs, even when before() or a handler throws. It closes the result payload
            // stream and completes the flow trace.
            onFinally(jobInstance, event, resultEvent);
        }

        return resultEvent;
    }

    /**
     * Converts outbound payload to byte array and delegates to onSuccess. If something goes wrong
     * it delegates the exception to onException
     *
     * @param jobInstance  the {@link BatchJobInstanceAdapter} that owns the result.
     * @param event        the original MuleEvent that was passed to the processing lifecycle that caused the creation of those records.
     * @param resultEvent  the MuleEvent that was the result of the processing lifecycle
     * @throws org.mule.api.MuleException in case of exception.
     */
    protected void handleSuccess(BatchJobInstanceAdapter jobInstance, MuleEvent event, MuleEvent resultEvent)
                throws MuleException
    {
        try
        {
            // Turns an OutputHandler payload into bytes before onSuccess. onFinally later closes
            // the result payload's stream, and a byte array outlives that.
            resolveOutputHandlerPayload(resultEvent);
            onSuccess(jobInstance, event, resultEvent);
        }
        catch (Exception e)
        {
            onException(jobInstance, e, event, resultEvent);
        }
    }

    /**
     * Tries to convert outbound payload to byte array. If it fails it wraps the current exception and the exception
     * from converting payload to byte array into BatchFailureHandlingException
     * Delegates the exception handling logic to {@link #onException(BatchJobInstanceAdapter, Exception, MuleEvent, MuleEvent)}
     *
     * @param jobInstance  the {@link BatchJobInstanceAdapter} that owns the result.
     * @param e            the original exception that may cause engine to throw an exception.
     * @param event        the original MuleEvent that was passed to the processing lifecycle that caused the creation of those records.
     * @param resultEvent  the MuleEvent that was the result of the processing lifecycle that caused the creation of those records
     * @throws org.mule.api.MuleException in case of exception.
     */
    protected void handleException(BatchJobInstanceAdapter jobInstance, Exception e, MuleEvent event, MuleEvent resultEvent)
            throws MuleException
    {
        Exception toHandle = e;
        try
        {
            // Resolves the payload of the original event, not the result event.
            resolveOutputHandlerPayload(event);
        }
        catch (Exception innerException)
        {
            // Keeps both the processing failure and the conversion failure, so neither is lost.
            toHandle = new BatchFailureHandlingException(e, innerException, jobInstance);
        }
        finally
        {
            // In a finally block so onException runs whether or not the conversion succeeded.
            onException(jobInstance, toHandle, event, resultEvent);
        }
    }

    /**
     * Converts outbound payload to byte array if the given {@link MuleEvent}'s payload needs it
     *
     * @param event original MuleEvent that could have an engine event in it's payload. If the resolving fails, then is
     *              replaced with a {@link org.mule.transport.NullPayload}.
     * @throws Exception if any exception during the resolution logic occurs.
     */
    protected void resolveOutputHandlerPayload(MuleEvent event) throws Exception
    {
        if (event.getMessage().getPayload() instanceof OutputHandler)
        {
            try
            {
                // The whole output is buffered in memory.
                ByteArrayOutputStream payloadOutputStream = new ByteArrayOutputStream();
                ((OutputHandler) event.getMessage().getPayload()).write(event, payloadOutputStream);
                event.getMessage().setPayload(payloadOutputStream.toByteArray());
            }
            catch (Exception e)
            {
                // A failed write leaves NullPayload rather than a half-consumed handler, and the
                // exception is still rethrown.
                event.getMessage().setPayload(NullPayload.getInstance());
                throw e;
            }
        }
    }

    /**
     * Actions to be executed before the processing lifecycle started
     *
     * @param event         the event to be processed
     * @throws MuleException in case of exception.
     */
    protected void before(BatchJobInstanceAdapter jobInstance, MuleEvent event) throws MuleException
    {
        FlowTraceManager flowTraceManager = muleContext.getFlowTraceManager();
        // Trace name is the owner job name plus the id; an owner "orders" with id "abc" gives
        // "orders [jobId: abc]".
        flowTraceManager.onFlowStart(event, String.format("%s [jobId: %s]", jobInstance.getOwnerJobName(), jobInstance.getId()));
    }

    /**
     * Actions to be executed in all cases before the processing lifecycle ends. This guarantees cleanup.
     *
     * @param jobInstance   the records
     * @param originalEvent original event that the processing lifecycle processed
     * @param resultEvent   the result after the processing executed. Might be null.
     * @throws MuleException in case of MuleException.
     */
    protected void onFinally(BatchJobInstanceAdapter jobInstance, MuleEvent originalEvent, MuleEvent resultEvent)
            throws MuleException
    {
        if (resultEvent != null)
        {
            closer.closeStream(resultEvent.getMessage().getPayload());
        }
        FlowTraceManager flowTraceManager = muleContext.getFlowTraceManager();
        // Pairs with onFlowStart in before().
        flowTraceManager.onFlowComplete(originalEvent);
    }

    /**
     * Actions to be executed in case the processing lifecycle executed successfully
     *
     * @param jobInstance   the records
     * @param originalEvent original event that the processing lifecycle processed
     * @param resultEvent   the result after the processing executed
     * @throws MuleException in case of MuleException.
     */
    protected abstract void onSuccess(BatchJobInstanceAdapter jobInstance, MuleEvent originalEvent,
                                      MuleEvent resultEvent) throws MuleException;

    /**
     * Actions to be executed in case the processing lifecycle resulted in an error
     *
     * @param jobInstance   the records
     * @param e             the exception thrown by the lifecycle
     * @param originalEvent original event that the processing lifecycle processed
     * @param resultEvent   the result after the processing executed. Might be null.
     * @throws MuleException in case of MuleException.
     */
    protected abstract void onException(BatchJobInstanceAdapter jobInstance, Exception e,
                                        MuleEvent originalEvent, MuleEvent resultEvent) throws MuleException;
}
