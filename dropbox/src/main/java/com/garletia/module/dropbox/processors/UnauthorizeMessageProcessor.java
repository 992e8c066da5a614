package com.garletia.module.dropbox.processors;

import com.garletia.module.dropbox.adapters.DropboxConnectorOAuth1Adapter;

import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.construct.FlowConstructAware;
import org.mule.api.context.MuleContextAware;
import org.mule.api.processor.MessageProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnauthorizeMessageProcessor
    extends AbstractMessageProcessor<DropboxConnectorOAuth1Adapter>
    implements FlowConstructAware, MuleContextAware, MessageProcessor
{

    private static Logger logger = LoggerFactory.getLogger(UnauthorizeMessageProcessor.class);

    public MuleEvent process(MuleEvent event)
        throws MuleException
    {
        // Looks up the OAuth adapter (no new one is created) and calls reset on it. No expressions
        // are evaluated, no errors are wrapped, and the event is returned with its payload unchanged.
        findOrCreate(DropboxConnectorOAuth1Adapter.class, false, event);
        getModuleObject().reset();
        return event;
    }

}
