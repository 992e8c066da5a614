// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.module.launcher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.config.DefaultMuleConfiguration;
import org.mule.config.spring.SpringXmlConfigurationBuilder;
import org.mule.context.DefaultMuleContextFactory;

/**
 * The start: deploys each application config given (an app is named after its file) and runs until
 * stopped. Each app works in {@code <working dir>/<app name>}; the working dir is the system property
 * {@value #WORKING_DIR}, by default a folder in the temporary directory.
 */
public class Launcher
{
    public static final String WORKING_DIR = "garletia.working.dir";
    private static final Log LOGGER = LogFactory.getLog(Launcher.class);

    private final List<MuleContext> contexts = new ArrayList<MuleContext>();

    public static void main(String[] args) throws Exception
    {
        final Launcher launcher = new Launcher();
        Runtime.getRuntime().addShutdownHook(new Thread(launcher::stop));
        for (String config : args)
        {
            launcher.deploy(config);
        }
        LOGGER.info("Launcher running with " + args.length + " application(s); stop it with Ctrl-C");
        Thread.currentThread().join();
    }

    public static String appName(String config)
    {
        String name = new File(config).getName();
        return name.endsWith(".xml") ? name.substring(0, name.length() - 4) : name;
    }

    /** Deploys one application from its config and starts it. */
    public MuleContext deploy(String config) throws MuleException
    {
        String appName = appName(config);
        File workingDirectory = new File(System.getProperty(WORKING_DIR, new File(System.getProperty("java.io.tmpdir"), "garletia-apps").getPath()), appName);
        MuleContext context = new DefaultMuleContextFactory().createMuleContext(new SpringXmlConfigurationBuilder(config),
            new DefaultMuleConfiguration(appName, workingDirectory.getPath()), null);
        context.start();
        synchronized (contexts)
        {
            contexts.add(context);
        }
        LOGGER.info("Deployed application " + appName);
        return context;
    }

    /** Stops and disposes every deployed application. */
    public void stop()
    {
        synchronized (contexts)
        {
            for (MuleContext context : contexts)
            {
                context.dispose();
            }
            contexts.clear();
        }
    }
}
