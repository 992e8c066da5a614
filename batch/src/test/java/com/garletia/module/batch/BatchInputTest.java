/*
 * Unit tests of BatchInputBlock.initialise using Mockito mocks. With processors set, it
 * initialises them. With a source set, it initialises the source and passes it to
 * acceptMessageSource, but only when a job is set. It throws InitialisationException when neither
 * a source nor processors are set, or when the source endpoint's exchange pattern has a response.
 */
package com.garletia.module.batch;

import com.garletia.module.batch.engine.BatchJobAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Answers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;
import org.mule.api.endpoint.InboundEndpoint;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.source.MessageSource;
import org.mule.tck.size.SmallTest;

@SmallTest
@RunWith(MockitoJUnitRunner.class)
public class BatchInputTest
{

    /**
     * The extra interface lets the test cast the mock to Initialisable and verify initialise was
     * called.
     */
    @Mock(extraInterfaces = Initialisable.class)
    private MessageProcessor mp;

    /**
     * Deep stubs let the getExchangePattern().hasResponse() chain be stubbed in one statement.
     */
    @Mock(extraInterfaces = {Initialisable.class, InboundEndpoint.class}, answer = Answers.RETURNS_DEEP_STUBS)
    private MessageSource source;

    @Mock
    private BatchJobAdapter batchJob;

    private List<MessageProcessor> messageProcessors;
    private BatchInputBlock block;

    @Before
    public void setUp() throws Exception
    {
        block = new BatchInputBlock();
        messageProcessors = new ArrayList<MessageProcessor>();
        messageProcessors.add(mp);
        
        // Defaults to a one-way pattern so sources pass the response check;
        // messageSourceWithRespnse overrides it.
        Mockito.when(((InboundEndpoint)source).getExchangePattern().hasResponse()).thenReturn(false);
    }

    @Test
    public void processorsWithoutSource() throws Exception
    {
        block.setMessageProcessors(messageProcessors);
        block.initialise();
        Mockito.verify((Initialisable)mp).initialise();
    }

    @Test
    public void sourceWithoutProcessors() throws Exception
    {
        block.setMessageSource(source);
        block.setBatchJob(batchJob);
        block.initialise();
        Mockito.verify((Initialisable) source).initialise();
        Mockito.verify(batchJob).acceptMessageSource(source);
    }

    @Test
    public void sourceWithoutProcessorsAndWithoutJob() throws Exception
    {
        block.setMessageSource(source);
        block.initialise();
        Mockito.verify((Initialisable) source).initialise();
        // No job is set on the block, so no job may receive the source.
        Mockito.verify(batchJob, Mockito.never()).acceptMessageSource(source);
    }

    @Test
    public void sourceAndProcessors() throws Exception
    {
        block.setMessageProcessors(messageProcessors);
        block.setMessageSource(source);
        block.setBatchJob(batchJob);
        block.initialise();
        Mockito.verify((Initialisable)mp).initialise();
        Mockito.verify((Initialisable) source).initialise();
        Mockito.verify(batchJob).acceptMessageSource(source);
    }

    @Test (expected = InitialisationException.class)
    public void noSourceAndNoProcessors() throws Exception
    {
        // Neither a source nor processors are set.
        block.initialise();
    }

    @Test (expected = InitialisationException.class)
    public void messageSourceWithRespnse() throws Exception
    {
        Mockito.when(((InboundEndpoint)source).getExchangePattern().hasResponse()).thenReturn(true);
        // With a source and a job set, only the request-response check can refuse the block.
        block.setMessageSource(source);
        block.setBatchJob(batchJob);
        block.initialise();
    }


}
