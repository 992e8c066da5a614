/*
 * Uploads data from the current message to the connector as a flow step. process evaluates four
 * inputs against the event: the payload as an InputStream, then overwrite as a Boolean, then path
 * and filename as Strings. It passes them to uploadFile through the module object's process
 * template and puts the result in place of the payload. Each target type is read by reflection
 * from the field named after its input with a Type suffix. Any failure reaches the caller as a
 * MessagingException tied to the event.
 */
package com.garletia.module.dropbox.processors;

import com.garletia.module.dropbox.DropboxConnector;
import com.garletia.module.dropbox.adapters.DropboxConnectorOAuth1Adapter;

import java.io.InputStream;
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

public class UploadFileMessageProcessor
    extends AbstractMessageProcessor<Object>
    implements Disposable, Initialisable, Startable, Stoppable, MessageProcessor
{

    // The "_...Type" fields only carry the target type, looked up by reflection for transformation
    protected Object fileDataObj;
    /**
     * Target type for the payload conversion. If the payload cannot be turned into an InputStream,
     * the cast in process fails and is reported as a failed uploadFile.
     */
    protected InputStream _fileDataObjType;
    protected Object overwrite;
    /**
     * Gives overwrite the Boolean target type. Path and filename below are resolved to String the
     * same way.
     */
    protected Boolean _overwriteType;
    protected Object path;
    protected String _pathType;
    protected Object filename;
    protected String _filenameType;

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

    public void setOverwrite(Object value) {
        this.overwrite = value;
    }

    public void setPath(Object value) {
        this.path = value;
    }

    public void setFilename(Object value) {
        this.filename = value;
    }

    public void setFileDataObj(Object value) {
        this.fileDataObj = value;
    }

    public MuleEvent process(final MuleEvent event)
        throws MuleException
    {
        try {
            // Must run before getModuleObject is used to fetch the process template.
            findOrCreate(DropboxConnectorOAuth1Adapter.class, false, event);
            // The file data is always taken from the message payload
            final InputStream _transformedFileDataObj = (InputStream) evaluateAndTransform(getMuleContext(), event, UploadFileMessageProcessor.class.getDeclaredField("_fileDataObjType").getGenericType(), null, "#[payload]");
            // All inputs are resolved before the upload starts, so a bad expression or type stops
            // the step before any data is sent.
            final Boolean _transformedOverwrite = (Boolean) evaluateAndTransform(getMuleContext(), event, UploadFileMessageProcessor.class.getDeclaredField("_overwriteType").getGenericType(), null, overwrite);
            final String _transformedPath = (String) evaluateAndTransform(getMuleContext(), event, UploadFileMessageProcessor.class.getDeclaredField("_pathType").getGenericType(), null, path);
            final String _transformedFilename = (String) evaluateAndTransform(getMuleContext(), event, UploadFileMessageProcessor.class.getDeclaredField("_filenameType").getGenericType(), null, filename);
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
                    // The order is data, overwrite, path, filename; the stream that came from the
                    // payload is handed over as it is.
                    return ((DropboxConnector) object).uploadFile(_transformedFileDataObj, _transformedOverwrite, _transformedPath, _transformedFilename);
                }

            }
            , this, event);
            // The uploaded data's payload is replaced by the value uploadFile returns, and the
            // same event is returned.
            overwritePayload(event, resultPayload);
            return event;
        } catch (MessagingException messagingException) {
            messagingException.setProcessedEvent(event);
            throw messagingException;
        } catch (Exception e) {
            throw new MessagingException(CoreMessages.failedToInvoke("uploadFile") , event, e);
        }
    }

}
