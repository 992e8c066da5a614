// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api;

import org.mule.api.config.MuleConfiguration;
import org.mule.api.config.ThreadingProfile;
import org.mule.api.context.notification.FlowTraceManager;
import org.mule.api.el.ExpressionLanguage;
import org.mule.api.util.StreamCloserService;
import org.mule.context.notification.NotificationException;
import org.mule.api.context.notification.ServerNotification;
import org.mule.api.context.notification.ServerNotificationListener;
import org.mule.api.expression.ExpressionManager;
import org.mule.api.lifecycle.Lifecycle;
import org.mule.api.registry.MuleRegistry;
import org.mule.context.notification.ServerNotificationManager;

public interface MuleContext extends Lifecycle
{
    MuleRegistry getRegistry();

    ExpressionManager getExpressionManager();

    ServerNotificationManager getNotificationManager();

    MuleConfiguration getConfiguration();

    ClassLoader getExecutionClassLoader();

    void fireNotification(ServerNotification notification);

    void registerListener(ServerNotificationListener<?> listener) throws NotificationException;

    void unregisterListener(ServerNotificationListener<?> listener);

    boolean isInitialised();

    boolean isStarted();

    boolean isStopping();

    boolean isStopped();

    boolean isDisposed();

    ThreadingProfile getDefaultMessageReceiverThreadingProfile();

    ExpressionLanguage getExpressionLanguage();

    FlowTraceManager getFlowTraceManager();

    StreamCloserService getStreamCloserService();
}
