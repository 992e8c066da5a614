/*
 * Runs the connector's move operation as a flow step. process resolves the stored from and to
 * values against the event into two Strings, using the types of _fromType and _toType, and calls
 * move through the module object's process template. The value move returns replaces the message
 * payload. Errors are raised as a MessagingException linked to the event. Lifecycle and context
 * methods only keep the superclass behaviour.
 */
package com.garletia.module.dropbox.processors;

import com.garletia.module.dropbox.DropboxConnector;
import com.garletia.module.dropbox.adapters.DropboxConnectorOAuth1Adapter;

import java.util.List;

import org.mule.api.MessagingException;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.lifecycle.Disposable;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.lifecycle.Startable;
import org.mule.api.lifecycle.Stoppable;
import org.mule.api.process.ProcessAdapter;
import org.mule.api.process.ProcessCallback;
import org.mule.api.process.ProcessTemplate;
import org.mule.api.processor.MessageProcessor;
import org.mule.config.i18n.CoreMessages;

public class MoveMessageProcessor
    extends AbstractMessageProcessor<Object>
    implements Disposable, Initialisable, Startable, Stoppable, MessageProcessor
{

    // The "_...Type" fields only carry the target type, looked up by reflection for transformation
    protected Object from;
    /**
     * Neither type field is ever assigned; process reads each by its exact name. Renaming one
     * turns every call into a wrapped NoSuchFieldException.
     */
    protected String _fromType;
    protected Object to;
    protected String _toType;

    public void initialise()
        throws InitialisationException
    {
    }

    public void start()
        throws MuleException
    {
    }

    public void stop()
        throws MuleException
    {
    }

    public void dispose() {
    }

    @Override
    public void setMuleContext(MuleContext context) {
        super.setMuleContext(context);
    }

    @Override
    public void setFlowConstruct(FlowConstruct flowConstruct) {
        super.setFlowConstruct(flowConstruct);
    }

    public void setTo(Object value) {
        this.to = value;
    }

    public void setFrom(Object value) {
        this.from = value;
    }

    public MuleEvent process(final MuleEvent event)
        throws MuleException
    {
        try {
            findOrCreate(DropboxConnectorOAuth1Adapter.class, false, event);
            // Both values are evaluated before the connector is reached, so an evaluation error
            // stops the step before move runs.
            final String _transformedFrom = (String) evaluateAndTransform(getMuleContext(), event, MoveMessageProcessor.class.getDeclaredField("_fromType").getGenericType(), null, from);
            final String _transformedTo = (String) evaluateAndTransform(getMuleContext(), event, MoveMessageProcessor.class.getDeclaredField("_toType").getGenericType(), null, to);
            ProcessTemplate<Object, Object> processTemplate = ((ProcessAdapter<Object> ) getModuleObject()).getProcessTemplate();
            Object resultPayload = processTemplate.execute(new ProcessCallback<Object,Object>() {

                public List<Class> getManagedExceptions() {
                    return null;
                }

                public boolean isProtected() {
                    return true;
                }

                public Object process(Object object)
                    throws Exception
                {
                    // Argument order matters: the evaluated from value is the source and the
                    // evaluated to value is the destination, both of type String.
                    return ((DropboxConnector) object).move(_transformedFrom, _transformedTo);
                }

            }
            , this, event);
            // The payload is replaced even when move returns null.
            overwritePayload(event, resultPayload);
            return event;
        } catch (MessagingException messagingException) {
            messagingException.setProcessedEvent(event);
            throw messagingException;
        } catch (Exception e) {
            throw new MessagingException(CoreMessages.failedToInvoke("move") , event, e);
        }
    }

}
