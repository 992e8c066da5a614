// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.module.launcher;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.MuleCoreExtension;
import org.mule.MuleCoreExtensionDependency;
import org.mule.api.DefaultMuleException;
import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.context.notification.MuleContextListener;
import org.mule.config.DefaultMuleConfiguration;
import org.mule.config.spring.SpringXmlConfigurationBuilder;
import org.mule.context.DefaultMuleContextFactory;
import org.mule.module.launcher.application.Application;

/**
 * The start: deploys each application config given (an app is named after its file) and runs until
 * stopped. Each app works in {@code <working dir>/<app name>}; the working dir is the system property
 * {@value #WORKING_DIR}, by default a folder in the temporary directory.
 * <p>
 * Before the first deployment it loads the core extensions the modules list in
 * {@code META-INF/services/org.mule.MuleCoreExtension}, calls their {@link MuleCoreExtensionDependency}
 * setters and {@code setDeploymentService}, then initialises and starts them. Each deployment tells
 * the deployment listeners (the core extensions that are ones, and those added) of the context's
 * creation, initialisation and configuration and of the deployment's success, and then starts the
 * context; stopping tells them of each undeployment.
 */
public class Launcher implements DeploymentService
{
    public static final String WORKING_DIR = "garletia.working.dir";
    private static final Log LOGGER = LogFactory.getLog(Launcher.class);

    private final Map<String, MuleContext> contexts = new LinkedHashMap<String, MuleContext>();
    private final List<MuleCoreExtension> coreExtensions = new ArrayList<MuleCoreExtension>();
    private final List<DeploymentListener> deploymentListeners = new CopyOnWriteArrayList<DeploymentListener>();
    private final List<StartupListener> startupListeners = new CopyOnWriteArrayList<StartupListener>();
    private final Lock lock = new ReentrantLock();

    public static void main(String[] args) throws Exception
    {
        final Launcher launcher = new Launcher();
        Runtime.getRuntime().addShutdownHook(new Thread(launcher::stop));
        launcher.startCoreExtensions();
        // Only the config files named on the command line are deployed, once. Mule deploys what it
        // finds in its apps folder and redeploys it when that changes.
        for (String config : args)
        {
            try
            {
                launcher.deploy(config);
            }
            catch (MuleException e)
            {
                // A failed deployment is only logged here. Mule also tells deployment listeners
                // when each deployment starts and when it fails, which this stub never does.
                LOGGER.error("Could not deploy " + config + ": " + e.getMessage(), e);
            }
        }
        launcher.startupListeners.forEach(StartupListener::onAfterStartup);
        LOGGER.info("Launcher running with " + args.length + " application(s); stop it with Ctrl-C");
        Thread.currentThread().join();
    }

    public static String appName(String config)
    {
        String name = new File(config).getName();
        return name.endsWith(".xml") ? name.substring(0, name.length() - 4) : name;
    }

    /** Loads, wires, initialises and starts the core extensions, once. */
    public synchronized void startCoreExtensions() throws MuleException
    {
        if (!coreExtensions.isEmpty())
        {
            return;
        }
        for (MuleCoreExtension extension : ServiceLoader.load(MuleCoreExtension.class))
        {
            coreExtensions.add(extension);
        }
        for (MuleCoreExtension extension : coreExtensions)
        {
            for (Method method : extension.getClass().getMethods())
            {
                if (method.isAnnotationPresent(MuleCoreExtensionDependency.class))
                {
                    invoke(extension, method, coreExtension(method.getParameterTypes()[0]));
                }
                else if (method.getName().equals("setDeploymentService") && method.getParameterCount() == 1
                         && method.getParameterTypes()[0] == DeploymentService.class)
                {
                    invoke(extension, method, this);
                }
            }
            if (extension instanceof DeploymentListener)
            {
                addDeploymentListener((DeploymentListener) extension);
            }
        }
        // The extensions keep the order in which ServiceLoader found them. Mule sorts core
        // extensions by their declared dependencies before initialising them.
        for (MuleCoreExtension extension : coreExtensions)
        {
            extension.initialise();
        }
        for (MuleCoreExtension extension : coreExtensions)
        {
            extension.start();
            LOGGER.info("Started core extension " + extension.getName());
        }
    }

    private Object coreExtension(Class<?> type) throws MuleException
    {
        for (MuleCoreExtension extension : coreExtensions)
        {
            if (type.isInstance(extension))
            {
                return extension;
            }
        }
        throw new DefaultMuleException("No core extension of type " + type.getName() + " is registered");
    }

    private static void invoke(Object target, Method setter, Object value) throws MuleException
    {
        try
        {
            setter.invoke(target, value);
        }
        catch (IllegalAccessException | InvocationTargetException e)
        {
            throw new DefaultMuleException("Could not call " + setter, e);
        }
    }

    @Override
    public void addDeploymentListener(DeploymentListener listener)
    {
        deploymentListeners.add(listener);
    }

    @Override
    public void addStartupListener(StartupListener listener)
    {
        startupListeners.add(listener);
    }

    @Override
    public Lock getLock()
    {
        return lock;
    }

    /** The deployed applications, from the moment their deployment succeeds. */
    @Override
    public List<Application> getApplications()
    {
        List<Application> applications = new ArrayList<Application>();
        synchronized (contexts)
        {
            for (final Map.Entry<String, MuleContext> app : contexts.entrySet())
            {
                applications.add(new Application()
                {
                    @Override
                    public String getArtifactName()
                    {
                        return app.getKey();
                    }

                    @Override
                    public MuleContext getMuleContext()
                    {
                        return app.getValue();
                    }
                });
            }
        }
        return applications;
    }

    @Override
    public Application findApplication(String appName)
    {
        for (Application application : getApplications())
        {
            if (application.getArtifactName().equals(appName))
            {
                return application;
            }
        }
        return null;
    }

    /** Deploys one application from its config and starts it. */
    public MuleContext deploy(String config) throws MuleException
    {
        startCoreExtensions();
        final String appName = appName(config);
        File workingDirectory = new File(System.getProperty(WORKING_DIR, new File(System.getProperty("java.io.tmpdir"), "garletia-apps").getPath()), appName);
        MuleContext context = new DefaultMuleContextFactory().createMuleContext(new SpringXmlConfigurationBuilder(config),
            new DefaultMuleConfiguration(appName, workingDirectory.getPath()), new MuleContextListener()
            {
                @Override
                public void onCreation(MuleContext context)
                {
                    deploymentListeners.forEach(listener -> listener.onMuleContextCreated(appName, context));
                }

                @Override
                public void onInitialization(MuleContext context)
                {
                    deploymentListeners.forEach(listener -> listener.onMuleContextInitialised(appName, context));
                }

                @Override
                public void onConfiguration(MuleContext context)
                {
                    deploymentListeners.forEach(listener -> listener.onMuleContextConfigured(appName, context));
                }
            });
        synchronized (contexts)
        {
            contexts.put(appName, context);
        }
        // Listeners hear of success before the context starts here, whereas Mule tells them only
        // after the application has started.
        deploymentListeners.forEach(listener -> listener.onDeploymentSuccess(appName));
        context.start();
        LOGGER.info("Deployed application " + appName);
        return context;
    }

    /** Stops and disposes every deployed application, then the core extensions. */
    public void stop()
    {
        synchronized (contexts)
        {
            for (Map.Entry<String, MuleContext> app : contexts.entrySet())
            {
                app.getValue().dispose();
                deploymentListeners.forEach(listener -> listener.onUndeploymentSuccess(app.getKey()));
            }
            contexts.clear();
        }
        synchronized (this)
        {
            Collections.reverse(coreExtensions);
            for (MuleCoreExtension extension : coreExtensions)
            {
                try
                {
                    extension.stop();
                }
                catch (MuleException e)
                {
                    LOGGER.warn("Could not stop core extension " + extension.getName(), e);
                }
                extension.dispose();
            }
            coreExtensions.clear();
            deploymentListeners.clear();
            startupListeners.clear();
        }
    }
}
