/*
 * Runs the connector's getLink operation as one flow step. process resolves the stored path and
 * shortUrl values against the incoming event into a String and a Boolean, then calls getLink
 * through the module object's process template. The returned value replaces the message payload.
 * The target types are read by reflection from the _pathType and _shortUrlType fields, so each raw
 * value must keep its matching type field. Failures surface as a MessagingException bound to the
 * event.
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

public class GetLinkMessageProcessor
    extends AbstractMessageProcessor<Object>
    implements Disposable, Initialisable, Startable, Stoppable, MessageProcessor
{

    // The "_...Type" fields only carry the target type, looked up by reflection for transformation
    protected Object path;
    /**
     * Never assigned; only its declared type String is used, looked up by name in process.
     * Renaming it makes getDeclaredField throw NoSuchFieldException, which is reported as a failed
     * getLink.
     */
    protected String _pathType;
    protected Object shortUrl;
    /**
     * Gives shortUrl the Boolean target type; a null evaluation result still passes the Boolean
     * cast in process.
     */
    protected Boolean _shortUrlType;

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

    public void setShortUrl(Object value) {
        this.shortUrl = value;
    }

    public MuleEvent process(final MuleEvent event)
        throws MuleException
    {
        try {
            // Must run before getModuleObject is read below; its return value is not kept.
            findOrCreate(DropboxConnectorOAuth1Adapter.class, false, event);
            final String _transformedPath = (String) evaluateAndTransform(getMuleContext(), event, GetLinkMessageProcessor.class.getDeclaredField("_pathType").getGenericType(), null, path);
            final Boolean _transformedShortUrl = (Boolean) evaluateAndTransform(getMuleContext(), event, GetLinkMessageProcessor.class.getDeclaredField("_shortUrlType").getGenericType(), null, shortUrl);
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
                    // The template hands in the module object, cast here to DropboxConnector; the
                    // two locals captured by this anonymous class have to be final.
                    return ((DropboxConnector) object).getLink(_transformedPath, _transformedShortUrl);
                }

            }
            , this, event);
            // The event is changed in place and the same instance is returned.
            overwritePayload(event, resultPayload);
            return event;
        } catch (MessagingException messagingException) {
            messagingException.setProcessedEvent(event);
            throw messagingException;
        } catch (Exception e) {
            throw new MessagingException(CoreMessages.failedToInvoke("getLink") , event, e);
        }
    }

}
