/*
 * Runs the connector's list operation for one path as a flow step. process resolves the stored
 * path against the current event into a String, using the type declared on _pathType, and calls
 * list through the module object's process template. The result replaces the message payload. Any
 * error leaves as a MessagingException that carries the event. The lifecycle hooks are empty.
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

public class ListMessageProcessor
    extends AbstractMessageProcessor<Object>
    implements Disposable, Initialisable, Startable, Stoppable, MessageProcessor
{

    // The "_...Type" field only carries the target type, looked up by reflection for transformation
    protected Object path;
    /**
     * Read only through reflection by its name; its type String is the target for evaluating path.
     * Renaming it breaks process at runtime with a wrapped NoSuchFieldException.
     */
    protected String _pathType;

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

    public void setPath(Object value) {
        this.path = value;
    }

    public MuleEvent process(final MuleEvent event)
        throws MuleException
    {
        try {
            // Must come first, since the module object used for the template is read only after
            // it.
            findOrCreate(DropboxConnectorOAuth1Adapter.class, false, event);
            final String _transformedPath = (String) evaluateAndTransform(getMuleContext(), event, ListMessageProcessor.class.getDeclaredField("_pathType").getGenericType(), null, path);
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
                    // A null path after evaluation is passed straight to list; this class makes no
                    // check.
                    return ((DropboxConnector) object).list(_transformedPath);
                }

            }
            , this, event);
            // Whatever list returns, null included, becomes the new payload of the same event that
            // is returned.
            overwritePayload(event, resultPayload);
            return event;
        } catch (MessagingException messagingException) {
            messagingException.setProcessedEvent(event);
            throw messagingException;
        } catch (Exception e) {
            throw new MessagingException(CoreMessages.failedToInvoke("list") , event, e);
        }
    }

}
