/*
 * Bridges a source callback to a downstream listener. Each process overload builds or looks up a
 * Mule event, hands it to the listener set through setListener, and returns the payload of the
 * event the listener gives back. The listener field is the only state kept here.
 */
package com.garletia.module.dropbox.processors;

import java.util.Map;

import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.MessageExchangePattern;
import org.mule.RequestContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.MuleSession;
import org.mule.api.callback.SourceCallback;
import org.mule.api.processor.MessageProcessor;
import org.mule.session.DefaultMuleSession;

public abstract class AbstractListeningMessageProcessor<O> extends AbstractMessageProcessor<O> implements SourceCallback {

    /**
     * Must be set through setListener before any process call, because all three process methods
     * call it directly.
     */
    private MessageProcessor messageProcessor;

    /**
     * Get the listener
     *
     * @return the listener
     */
    public MessageProcessor getMessageProcessor() {
        return messageProcessor;
    }

    /**
     * Sets the listener
     *
     * @param listener
     *            the listener to set
     */
    public void setListener(MessageProcessor listener) {
        messageProcessor = listener;
    }

    @Override
    public Object process(Object message) throws Exception {
        // Each call builds a new message and a new session from the flow construct and Mule
        // context, and events created here always use the ONE_WAY exchange pattern.
        MuleMessage msg = new DefaultMuleMessage(message, getMuleContext());
        MuleSession session = new DefaultMuleSession(getFlowConstruct(), getMuleContext());
        MuleEvent readyEvent = new DefaultMuleEvent(msg, MessageExchangePattern.ONE_WAY, session);
        MuleEvent event = null;
        try {
            event = messageProcessor.process(readyEvent);
            // A null result, or a result without a message, yields null rather than an exception.
            if (event != null && event.getMessage() != null) {
                return event.getMessage().getPayload();
            }
        } catch (Exception ex) {
            throw ex;
        }

        return null;
    }

    @Override
    public Object process(Object message, Map<String, Object> properties)
            throws Exception {
        // Follows the same path as the one-argument form, except that the properties map goes to
        // the message constructor and the other two maps are left null.
        MuleMessage msg = new DefaultMuleMessage(message, properties, null, null, getMuleContext());
        MuleSession session = new DefaultMuleSession(getFlowConstruct(), getMuleContext());
        MuleEvent readyEvent = new DefaultMuleEvent(msg, MessageExchangePattern.ONE_WAY, session);
        MuleEvent event = null;
        try {
            event = messageProcessor.process(readyEvent);
            if (event != null && event.getMessage() != null) {
                return event.getMessage().getPayload();
            }
        } catch (Exception ex) {
            throw ex;
        }
        return null;
    }

    @Override
    public Object process() throws Exception {
        // No new event is built: the event already bound to the current thread through
        // RequestContext is passed on, so this form depends on an event being in progress on that
        // thread.
        MuleEvent currentEvent = RequestContext.getEvent();

        MuleEvent event = null;
        try {
            event = messageProcessor.process(currentEvent);
            if (event != null && event.getMessage() != null) {
                return event.getMessage().getPayload();
            }
        } catch (Exception ex) {
            throw ex;
        }
        return null;
    }


}
