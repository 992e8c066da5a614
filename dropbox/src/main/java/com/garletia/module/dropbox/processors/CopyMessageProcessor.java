/*
 * Runs the connector's copy operation for each Mule event. The from and to values set from the
 * bean definition are evaluated against the event and converted to String. The module object's
 * process template then runs a callback that calls copy on the connector object it supplies, and
 * the result goes to overwritePayload along with the event. The lifecycle methods do nothing, and
 * the context setters only delegate to the parent class.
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

public class CopyMessageProcessor
    extends AbstractMessageProcessor<Object>
    implements Disposable, Initialisable, Startable, Stoppable, MessageProcessor {

    /**
     * Path to file or folder to copy
     */
    protected Object from;
    /**
     * Never assigned or read directly: process looks this field up by reflection, and its declared
     * type, String, becomes the conversion target for from; _toType plays the same role for to.
     */
    protected String _fromType;
    /**
     * Path to destination
     */
    protected Object to;
    protected String _toType;

    @Override
    public void initialise()
            throws InitialisationException {
    }

    @Override
    public void start()
            throws MuleException {
    }

    @Override
    public void stop()
            throws MuleException {
    }

    @Override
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

    @Override
    public MuleEvent process(MuleEvent event)
        throws MuleException
    {
        try {
    // The return value is discarded; the object actually used is read from getModuleObject below.
    findOrCreate(DropboxConnectorOAuth1Adapter.class, false, event);
    // If the name passed to getDeclaredField no longer matches a declared field,
    // NoSuchFieldException is thrown and reaches the general catch below as a copy invocation
    // failure.
    String _transformedFrom = (String) evaluateAndTransform(getMuleContext(), event, CopyMessageProcessor.class.getDeclaredField("_fromType").getGenericType(), null, from);
    String _transformedTo = (String) evaluateAndTransform(getMuleContext(), event, CopyMessageProcessor.class.getDeclaredField("_toType").getGenericType(), null, to);
    ProcessAdapter moduleObjectAdapter = (ProcessAdapter) getModuleObject();
    Object resultPayload;

    ProcessTemplate<Object, Object> processTemplate = moduleObjectAdapter.getProcessTemplate();
    resultPayload = processTemplate.execute(
        new ProcessCallback<Object, Object>() {


            public List<Class> getManagedExceptions() {
                return null;
            }

            public boolean isProtected() {
                return true;
            }

            public Object process(Object object)
                throws Exception
            {
                // The template supplies the object; if it is not a DropboxConnector, the cast
                // throws ClassCastException, which is wrapped below.
                return ((DropboxConnector) object).copy(_transformedFrom, _transformedTo);
            }

        }
        , this, event);
    overwritePayload(event, resultPayload);

            return event;
        } catch (MessagingException messagingException) {
            messagingException.setProcessedEvent(event);
            throw messagingException;
        } catch (Exception e) {
            throw new MessagingException(CoreMessages.failedToInvoke("copy"), event, e);
        }
    }

}
