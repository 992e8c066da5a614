/*
 * Holds a list of message processors and, on initialisation, injects the flow construct and Mule
 * context into each processor that accepts them, then builds and initialises one chain from the
 * list. Process hands every event to that chain. Subclasses reach the list and the chain through
 * the protected getters.
 */
package com.garletia.module.batch;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.construct.FlowConstructAware;
import org.mule.api.context.MuleContextAware;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.processor.MessageProcessorChain;
import org.mule.api.processor.MessageProcessorPathElement;
import org.mule.processor.AbstractMessageProcessorOwner;
import org.mule.processor.chain.DefaultMessageProcessorChainBuilder;

/**
 * Runs its message processors as a single chain.
 */
public class BatchMessageBlock extends AbstractMessageProcessorOwner implements MessageProcessor
{

    /**
     * Starts empty, so a block given no processors still builds a chain that has no steps.
     */
    private List<MessageProcessor> messageProcessors = new LinkedList<>();
    private MessageProcessorChain messageProcessorChain;

    @Override
    public MuleEvent process(MuleEvent event) throws MuleException
    {
        // Requires initialise to have run first, since the chain stays null until then.
        return messageProcessorChain.process(event);
    }

    @Override
    public void initialise() throws InitialisationException
    {
        // Injection runs before the chain is built and initialised, so each processor already has
        // its flow and context at that point.
        setupMessageProcessors();

        try
        {
            // Built from a copy of the list, so later changes to the list given to
            // setMessageProcessors do not alter the chain.
            messageProcessorChain = new DefaultMessageProcessorChainBuilder().chain(new ArrayList<>(messageProcessors)).build();
            if (messageProcessorChain instanceof Initialisable)
            {
                ((Initialisable) messageProcessorChain).initialise();
            }
        }
        catch (MuleException e)
        {
            throw new InitialisationException(e, this);
        }
    }

    private void setupMessageProcessors()
    {
        for (MessageProcessor mp : messageProcessors)
        {
            if (mp instanceof FlowConstructAware)
            {
                ((FlowConstructAware) mp).setFlowConstruct(flowConstruct);
            }
            if (mp instanceof MuleContextAware)
            {
                ((MuleContextAware) mp).setMuleContext(muleContext);
            }
        }
    }

    protected List<MessageProcessor> getOwnedMessageProcessors()
    {
        return messageProcessors;
    }

    protected MessageProcessorChain getMessageProcessorChain()
    {
        return messageProcessorChain;
    }

    protected List<MessageProcessor> getMessageProcessors()
    {
        return messageProcessors;
    }

    public void setMessageProcessors(List<MessageProcessor> messageProcessors)
    {
        this.messageProcessors = messageProcessors;
    }

    @Override
    public void addMessageProcessorPathElements(MessageProcessorPathElement pathElement)
    {
        // Before initialise there is no chain, so no path elements are added.
        if (messageProcessorChain != null)
        {
            super.addMessageProcessorPathElements(pathElement);
        }
    }

}
