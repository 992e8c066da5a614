/*
 * Creates a folder through the connector for each event it processes. The configured path is
 * evaluated against the event and converted to String. A callback run by the module object's
 * process template calls createFolder with that path, and the result is handed to overwritePayload
 * before the same event is returned. Initialise, start, stop and dispose are empty.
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

public class CreateFolderMessageProcessor
    extends AbstractMessageProcessor<Object>
    implements Disposable, Initialisable, Startable, Stoppable, MessageProcessor {

    /**
     * Folder path to create
     */
    protected Object path;
    /**
     * Holds no value; process reads its declared String type by reflection and uses it as the
     * target type for converting path.
     */
    protected String _pathType;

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

    /**
     * The value is stored unconverted; it becomes a String only inside process, evaluated against
     * each event.
     */
    public void setPath(Object value) {
        this.path = value;
    }

    @Override
    public MuleEvent process(MuleEvent event)
        throws MuleException
    {
        try {
    findOrCreate(DropboxConnectorOAuth1Adapter.class, false, event);
    // If the conversion yields something other than a String, the cast throws ClassCastException,
    // which the general catch wraps as a createFolder invocation failure.
    String _transformedPath = (String) evaluateAndTransform(getMuleContext(), event, CreateFolderMessageProcessor.class.getDeclaredField("_pathType").getGenericType(), null, path);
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
                return ((DropboxConnector) object).createFolder(_transformedPath);
            }

        }
        , this, event);
    overwritePayload(event, resultPayload);

            return event;
        } catch (MessagingException messagingException) {
            // An existing messaging error passes through with its original message kept; the only
            // change is that this event is recorded on it.
            messagingException.setProcessedEvent(event);
            throw messagingException;
        } catch (Exception e) {
            throw new MessagingException(CoreMessages.failedToInvoke("createFolder"), event, e);
        }
    }

}
