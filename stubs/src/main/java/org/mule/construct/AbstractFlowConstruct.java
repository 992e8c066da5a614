// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.construct;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.AbstractAnnotatedObject;
import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.construct.FlowConstructAware;
import org.mule.api.context.MuleContextAware;
import org.mule.api.lifecycle.Disposable;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.lifecycle.Lifecycle;
import org.mule.api.lifecycle.Startable;
import org.mule.api.lifecycle.Stoppable;

public abstract class AbstractFlowConstruct extends AbstractAnnotatedObject implements FlowConstruct, Lifecycle
{
    protected transient Log logger = LogFactory.getLog(getClass());
    protected String name;
    protected MuleContext muleContext;

    public AbstractFlowConstruct(String name, MuleContext muleContext)
    {
        this.name = name;
        this.muleContext = muleContext;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public MuleContext getMuleContext()
    {
        return muleContext;
    }

    /**
     * Each lifecycle call here goes straight to its do-method with no phase tracking, so a
     * repeated or out-of-order call runs the hook again; the host class routes these calls through
     * a lifecycle manager that checks the current phase and fires flow construct notifications.
     */
    @Override
    public final void initialise() throws InitialisationException
    {
        try
        {
            doInitialise();
        }
        catch (InitialisationException e)
        {
            throw e;
        }
        catch (MuleException e)
        {
            throw new InitialisationException(e, this);
        }
    }

    @Override
    public final void start() throws MuleException
    {
        doStart();
    }

    @Override
    public final void stop() throws MuleException
    {
        doStop();
    }

    @Override
    public final void dispose()
    {
        doDispose();
    }

    protected void doInitialise() throws MuleException
    {
    }

    protected void doStart() throws MuleException
    {
    }

    protected void doStop() throws MuleException
    {
    }

    protected void doDispose()
    {
    }

    protected void initialiseIfInitialisable(Object candidate) throws InitialisationException
    {
        if (candidate instanceof FlowConstructAware)
        {
            ((FlowConstructAware) candidate).setFlowConstruct(this);
        }
        if (candidate instanceof MuleContextAware)
        {
            ((MuleContextAware) candidate).setMuleContext(muleContext);
        }
        if (candidate instanceof Initialisable)
        {
            ((Initialisable) candidate).initialise();
        }
    }

    protected void startIfStartable(Object candidate) throws MuleException
    {
        if (candidate instanceof Startable)
        {
            ((Startable) candidate).start();
        }
    }

    protected void stopIfStoppable(Object candidate) throws MuleException
    {
        if (candidate instanceof Stoppable)
        {
            ((Stoppable) candidate).stop();
        }
    }

    protected void disposeIfDisposable(Object candidate)
    {
        if (candidate instanceof Disposable)
        {
            ((Disposable) candidate).dispose();
        }
    }
}
