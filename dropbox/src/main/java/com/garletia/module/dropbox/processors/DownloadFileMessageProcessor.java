/*
 * Downloads a file or folder through the connector for each event, with an option to delete it
 * afterwards. The path and delete values are evaluated against the event and converted to String
 * and boolean. A callback run by the module object's process template calls downloadFile with
 * both, and the result goes through overwritePayload on the same event that process returns. The
 * lifecycle methods are empty.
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

public class DownloadFileMessageProcessor
    extends AbstractMessageProcessor<Object>
    implements Disposable, Initialisable, Startable, Stoppable, MessageProcessor {

    /**
     * Path to file or folder to download
     */
    protected Object path;
    protected String _pathType;
    /**
     * Optionally delete a file (or folder) after downloading
     */
    protected Object delete;
    /**
     * A primitive boolean, so its generic type is boolean.class. process reads it by reflection to
     * set the conversion target for delete, then casts the converted result to Boolean.
     */
    protected boolean _deleteType;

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
     * Both setters store the raw configured value; nothing is converted until process runs.
     */
    public void setDelete(Object value) {
        this.delete = value;
    }

    public void setPath(Object value) {
        this.path = value;
    }

    @Override
    public MuleEvent process(MuleEvent event)
        throws MuleException
    {
        try {
    findOrCreate(DropboxConnectorOAuth1Adapter.class, false, event);
    String _transformedPath = (String) evaluateAndTransform(getMuleContext(), event, DownloadFileMessageProcessor.class.getDeclaredField("_pathType").getGenericType(), null, path);
    // Unlike path, delete targets a primitive type. A value that converts to anything other than a
    // Boolean fails the cast and is reported as a downloadFile invocation failure.
    Boolean _transformedDelete = (Boolean) evaluateAndTransform(getMuleContext(), event, DownloadFileMessageProcessor.class.getDeclaredField("_deleteType").getGenericType(), null, delete);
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
                return ((DropboxConnector) object).downloadFile(_transformedPath, _transformedDelete);
            }

        }
        , this, event);
    // overwritePayload receives whatever downloadFile returned, together with the event that
    // process then returns.
    overwritePayload(event, resultPayload);

            return event;
        } catch (MessagingException messagingException) {
            // A messaging error keeps its own message and only gains the processed event before it
            // is rethrown.
            messagingException.setProcessedEvent(event);
            throw messagingException;
        } catch (Exception e) {
            throw new MessagingException(CoreMessages.failedToInvoke("downloadFile"), event, e);
        }
    }

}
