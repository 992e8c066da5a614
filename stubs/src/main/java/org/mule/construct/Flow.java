// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.construct;

import java.util.ArrayList;
import java.util.List;

import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.source.MessageSource;
import org.mule.api.source.MessageSourceInterceptor;
import org.mule.processor.chain.DefaultMessageProcessorChain;

/**
 * A message source and the processors its events run through.
 */
public class Flow extends AbstractFlowConstruct implements MessageProcessor
{
    private MessageSource messageSource;
    private List<MessageProcessor> messageProcessors = new ArrayList<MessageProcessor>();
    private DefaultMessageProcessorChain chain;
    private String processingStrategy;

    public Flow(String name, MuleContext muleContext)
    {
        super(name, muleContext);
    }

    public MessageSource getMessageSource()
    {
        return messageSource;
    }

    public void setMessageSource(MessageSource messageSource)
    {
        this.messageSource = messageSource;
    }

    public List<MessageProcessor> getMessageProcessors()
    {
        return messageProcessors;
    }

    public void setMessageProcessors(List<MessageProcessor> messageProcessors)
    {
        this.messageProcessors = messageProcessors;
    }

    /** {@code non-blocking}: a source answers through the event's reply handler, when the processing ends. */
    public void setProcessingStrategy(String processingStrategy)
    {
        this.processingStrategy = processingStrategy;
    }

    public boolean isNonBlocking()
    {
        // Only the exact name non-blocking counts, and anything else, null included, is blocking
        // here; the host flow's setProcessingStrategy takes a processing strategy object rather
        // than a name.
        return "non-blocking".equals(processingStrategy);
    }

    @Override
    protected void doInitialise() throws MuleException
    {
        chain = new DefaultMessageProcessorChain(messageProcessors);
        initialiseIfInitialisable(chain);
        if (messageSource != null)
        {
            messageSource.setListener(event -> fromSource(new ArrayList<MessageSourceInterceptor>(
                muleContext.getRegistry().lookupObjects(MessageSourceInterceptor.class)), 0, event));
            initialiseIfInitialisable(messageSource);
        }
    }

    @Override
    protected void doStart() throws MuleException
    {
        startIfStartable(chain);
        startIfStartable(messageSource);
    }

    @Override
    protected void doStop() throws MuleException
    {
        stopIfStoppable(messageSource);
        stopIfStoppable(chain);
    }

    @Override
    protected void doDispose()
    {
        disposeIfDisposable(messageSource);
        disposeIfDisposable(chain);
    }

    /** An event from the message source: each registered source interceptor sees it in turn, then the processors run. */
    private MuleEvent fromSource(final List<MessageSourceInterceptor> interceptors, final int index, MuleEvent event) throws MuleException
    {
        if (index == interceptors.size())
        {
            return process(event);
        }
        return interceptors.get(index).intercept(messageSource, event, next -> fromSource(interceptors, index + 1, next));
    }

    /** Runs an event through the processors. */
    @Override
    public MuleEvent process(MuleEvent event) throws MuleException
    {
        return chain.process(event);
    }
}
