// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.config.MuleConfiguration;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.context.notification.ServerNotification;
import org.mule.api.context.notification.ServerNotificationListener;
import org.mule.api.expression.ExpressionManager;
import org.mule.api.lifecycle.Disposable;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.lifecycle.Startable;
import org.mule.api.lifecycle.Stoppable;
import org.mule.config.DefaultMuleConfiguration;
import org.mule.context.notification.MuleContextNotification;
import org.mule.context.notification.ServerNotificationManager;
import org.mule.expression.DefaultExpressionManager;
import org.mule.registry.DefaultMuleRegistry;
import org.mule.api.config.ThreadingProfile;
import org.mule.api.context.notification.FlowTraceManager;
import org.mule.api.el.ExpressionLanguage;
import org.mule.api.store.ObjectStoreManager;
import org.mule.api.util.StreamCloserService;
import org.mule.config.MutableThreadingProfile;
import org.mule.context.notification.NullFlowTraceManager;
import org.mule.el.mvel.MVELExpressionLanguage;
import org.mule.util.DefaultStreamCloserService;
import org.mule.util.queue.QueueManager;
import org.mule.util.queue.TransactionalQueueManager;
import org.mule.util.store.MuleObjectStoreManager;

/**
 * An application's context. Its lifecycle walks the registry in registration order, other objects
 * before flows on the way up and the reverse on the way down.
 */
public class DefaultMuleContext implements MuleContext
{
    private final DefaultMuleConfiguration configuration;
    private final DefaultMuleRegistry registry = new DefaultMuleRegistry(this);
    private final ServerNotificationManager notificationManager = new ServerNotificationManager();
    private final DefaultExpressionManager expressionManager = new DefaultExpressionManager(this);
    private final ExpressionLanguage expressionLanguage = new MVELExpressionLanguage(expressionManager);
    private final ThreadingProfile defaultThreadingProfile = new MutableThreadingProfile();
    private final FlowTraceManager flowTraceManager = new NullFlowTraceManager();
    private final StreamCloserService streamCloserService = new DefaultStreamCloserService();
    private ObjectStoreManager objectStoreManager;
    private QueueManager queueManager;
    private ClassLoader executionClassLoader = Thread.currentThread().getContextClassLoader();
    private volatile boolean initialised, started, stopping, stopped, disposed;

    public DefaultMuleContext(DefaultMuleConfiguration configuration)
    {
        this.configuration = configuration;
    }

    private List<Object> lifecycleOrder()
    {
        List<Object> ordered = new ArrayList<Object>();
        List<Object> flows = new ArrayList<Object>();
        for (Object object : registry.getObjects())
        {
            (object instanceof FlowConstruct ? flows : ordered).add(object);
        }
        ordered.addAll(flows);
        return ordered;
    }

    @Override
    public synchronized void initialise() throws InitialisationException
    {
        if (initialised)
        {
            return;
        }
        for (Object object : lifecycleOrder())
        {
            try
            {
                registry.inject(object);
            }
            catch (MuleException e)
            {
                throw new InitialisationException(e, null);
            }
        }
        for (Object object : lifecycleOrder())
        {
            if (object instanceof Initialisable)
            {
                ((Initialisable) object).initialise();
            }
        }
        initialised = true;
        fireNotification(new MuleContextNotification(this, MuleContextNotification.CONTEXT_INITIALISED));
    }

    @Override
    public synchronized void start() throws MuleException
    {
        initialise();
        fireNotification(new MuleContextNotification(this, MuleContextNotification.CONTEXT_STARTING));
        for (Object object : lifecycleOrder())
        {
            if (object instanceof Startable)
            {
                ((Startable) object).start();
            }
        }
        started = true;
        stopped = false;
        fireNotification(new MuleContextNotification(this, MuleContextNotification.CONTEXT_STARTED));
    }

    @Override
    public synchronized void stop() throws MuleException
    {
        if (!started)
        {
            return;
        }
        stopping = true;
        fireNotification(new MuleContextNotification(this, MuleContextNotification.CONTEXT_STOPPING));
        List<Object> reversed = lifecycleOrder();
        Collections.reverse(reversed);
        for (Object object : reversed)
        {
            if (object instanceof Stoppable)
            {
                ((Stoppable) object).stop();
            }
        }
        started = false;
        stopping = false;
        stopped = true;
        fireNotification(new MuleContextNotification(this, MuleContextNotification.CONTEXT_STOPPED));
    }

    @Override
    public synchronized void dispose()
    {
        if (disposed)
        {
            return;
        }
        try
        {
            stop();
        }
        catch (MuleException e)
        {
            throw new IllegalStateException(e);
        }
        // Here dispose fires CONTEXT_DISPOSING but never CONTEXT_DISPOSED, unlike Mule's
        // DefaultMuleContext, which fires CONTEXT_DISPOSED after its objects are disposed.
        fireNotification(new MuleContextNotification(this, MuleContextNotification.CONTEXT_DISPOSING));
        List<Object> reversed = lifecycleOrder();
        Collections.reverse(reversed);
        for (Object object : reversed)
        {
            if (object instanceof Disposable)
            {
                ((Disposable) object).dispose();
            }
        }
        disposed = true;
    }

    @Override
    public DefaultMuleRegistry getRegistry()
    {
        return registry;
    }

    @Override
    public ExpressionManager getExpressionManager()
    {
        return expressionManager;
    }

    @Override
    public ServerNotificationManager getNotificationManager()
    {
        return notificationManager;
    }

    @Override
    public MuleConfiguration getConfiguration()
    {
        return configuration;
    }

    @Override
    public ClassLoader getExecutionClassLoader()
    {
        return executionClassLoader;
    }

    @Override
    public void fireNotification(ServerNotification notification)
    {
        notificationManager.fireNotification(notification);
    }

    @Override
    public void registerListener(ServerNotificationListener<?> listener)
    {
        notificationManager.addListener(listener);
    }

    @Override
    public void unregisterListener(ServerNotificationListener<?> listener)
    {
        notificationManager.removeListener(listener);
    }

    @Override
    public boolean isInitialised()
    {
        return initialised;
    }

    @Override
    public boolean isStarted()
    {
        return started;
    }

    @Override
    public boolean isStopping()
    {
        return stopping;
    }

    @Override
    public boolean isStopped()
    {
        return stopped;
    }

    @Override
    public boolean isDisposed()
    {
        return disposed;
    }

    @Override
    public ThreadingProfile getDefaultMessageReceiverThreadingProfile()
    {
        return defaultThreadingProfile;
    }

    @Override
    public ExpressionLanguage getExpressionLanguage()
    {
        return expressionLanguage;
    }

    @Override
    public FlowTraceManager getFlowTraceManager()
    {
        return flowTraceManager;
    }

    @Override
    public StreamCloserService getStreamCloserService()
    {
        return streamCloserService;
    }

    /** The app's object stores; persistent ones are kept in {@code <working dir>/objectstore}. */
    public synchronized ObjectStoreManager getLocalObjectStoreManager()
    {
        if (objectStoreManager == null)
        {
            objectStoreManager = new MuleObjectStoreManager(new java.io.File(configuration.getWorkingDirectory(), "objectstore"));
        }
        return objectStoreManager;
    }

    /** The app's queues; persistent ones are kept in {@code <working dir>/queuestore}. */
    public synchronized QueueManager getLocalQueueManager()
    {
        if (queueManager == null)
        {
            queueManager = new TransactionalQueueManager(new java.io.File(configuration.getWorkingDirectory(), "queuestore"));
        }
        return queueManager;
    }
}
