package com.garletia.module.batch.reporting;

import static org.junit.Assert.assertEquals;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyString;
import static org.mockito.Matchers.same;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.garletia.module.batch.BatchStepCommit;
import com.garletia.module.batch.DefaultBatchStep;
import com.garletia.module.batch.api.BatchJobResult;
import com.garletia.module.batch.api.notification.BatchNotification;
import com.garletia.module.batch.el.BatchElExtension;
import com.garletia.module.batch.engine.BatchEngine;
import com.garletia.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.module.batch.record.Record;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Answers;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.context.notification.ServerNotification;
import org.mule.api.el.ExpressionLanguage;
import org.mule.api.processor.MessageProcessor;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.size.SmallTest;
import org.slf4j.Logger;

/**
 * Test case that validates that exceptions thrown by the accept expression, by the step's
 * processors or by the commit are marked as failed on the record and reported, once each.
 */
@SmallTest
@RunWith(MockitoJUnitRunner.class)
public class BatchStepExceptionsTestCase extends AbstractMuleTestCase
{
    /**
     * Deep stubs make chained calls on the context return mocks, so initialise() and onRecord() do
     * not fail on null collaborators.
     */
    @Mock(answer = Answers.RETURNS_DEEP_STUBS)
    private MuleContext muleContext;

    @Mock
    private Logger logger;

    @Mock
    private BatchEngine batchEngine;

    @Mock
    private StepExceptionReporter reporter;

    @Mock
    private BatchJobInstanceAdapter jobInstance;

    @Mock
    private BatchTransactionContext ctx;

    @Mock
    private Record record;

    /**
     * This is a real step under test. Its collaborators are wired in setUp().
     */
    private DefaultBatchStep step = new DefaultBatchStep();

    @Before
    public void setUp()
    {
        step.setName("step");
        step.setExceptionReporter(reporter);
        step.setBatchEngine(batchEngine);
        step.setMuleContext(muleContext);
        // The step takes the job instance from the transaction context. assertErrorHandled()
        // checks that the reporter receives that same instance.
        when(ctx.getJobInstance()).thenReturn(jobInstance);
    }

    @Test
    public void onAcceptExpressionException() throws Exception
    {
        ExpressionLanguage el = mock(ExpressionLanguage.class);
        when(el.evaluate(anyString(), any(MuleEvent.class))).thenThrow(new NullPointerException());
        // isValid must return true so that initialise() accepts the expression. The failure then
        // happens in evaluate(), during onRecord().
        when(el.isValid(anyString())).thenReturn(true);
        when(muleContext.getExpressionLanguage()).thenReturn(el);

        step.setAcceptExpression("null.npe()");
        step.initialise();
        step.onRecord(record, ctx);
        assertErrorHandled();
    }

    @Test
    public void onCommitException() throws Exception
    {
        BatchStepCommit commit = mock(BatchStepCommit.class);
        // The commit throws only for this record and context, the same pair passed to onRecord().
        when(commit.add(record, ctx)).thenThrow(new NullPointerException());
        step.setBatchStepCommit(commit);
        step.initialise();
        step.onRecord(record, ctx);
        assertErrorHandled();
    }

    @Test
    public void onProcessorException() throws Exception
    {
        // The step's processor throws; the failure reaches the reporter through onRecord only.
        MessageProcessor processor = mock(MessageProcessor.class);
        when(processor.process(any(MuleEvent.class))).thenThrow(new NullPointerException());
        processThrough(processor);
        assertErrorHandled();
    }

    @Test
    public void onExceptionPayload() throws Exception
    {
        // The chain returns its failure as an exception payload rather than throwing it. The step
        // announces it once, as for a thrown failure.
        MuleEvent result = mock(MuleEvent.class, Answers.RETURNS_DEEP_STUBS.get());
        when(result.getMessage().getExceptionPayload().getException()).thenReturn(new NullPointerException());
        MessageProcessor processor = mock(MessageProcessor.class);
        when(processor.process(any(MuleEvent.class))).thenReturn(result);
        processThrough(processor);
        assertErrorHandled();

        ArgumentCaptor<ServerNotification> notifications = ArgumentCaptor.forClass(ServerNotification.class);
        verify(muleContext, atLeastOnce()).fireNotification(notifications.capture());
        int failed = 0;
        for (ServerNotification notification : notifications.getAllValues())
        {
            if (notification.getAction() == BatchNotification.STEP_RECORD_FAILED)
            {
                failed++;
            }
        }
        assertEquals(1, failed);
    }

    /**
     * Runs the record through a step whose only processor is the given one.
     */
    private void processThrough(MessageProcessor processor) throws Exception
    {
        // A result lets the step's notifications take their snapshot of the instance.
        when(jobInstance.getResult()).thenReturn(mock(BatchJobResult.class));
        MuleEvent event = mock(MuleEvent.class, Answers.RETURNS_DEEP_STUBS.get());
        when(event.getMessage().<Object>getInvocationProperty(BatchElExtension.RECORD)).thenReturn(record);
        when(batchEngine.createEvent(record, jobInstance)).thenReturn(event);
        step.setMessageProcessors(Collections.singletonList(processor));
        step.initialise();
        step.onRecord(record, ctx);
    }

    private void assertErrorHandled()
    {
        // Every failure path must mark the record as failed in this step and report the exception
        // to the reporter, once.
        verify(record).markAsFailedInStep(same(step), any(NullPointerException.class));
        verify(reporter).report(same(jobInstance), any(NullPointerException.class));
    }

}
