// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.DefaultMuleContext;
import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.context.notification.MuleContextListener;
import org.mule.config.DefaultMuleConfiguration;
import org.mule.config.i18n.MessageFactory;
import org.mule.config.spring.SpringXmlConfigurationBuilder;
import org.mule.api.config.ConfigurationException;

/**
 * Creates a context: the registry bootstrap objects that the modules list in
 * {@value #BOOTSTRAP} (lines {@code name=class}), then initialisation, then the configuration.
 */
public class DefaultMuleContextFactory
{
    public static final String BOOTSTRAP = "META-INF/registry-bootstrap.properties";
    private static final Log LOGGER = LogFactory.getLog(DefaultMuleContextFactory.class);

    public MuleContext createMuleContext(SpringXmlConfigurationBuilder builder) throws MuleException
    {
        String id = "app";
        return createMuleContext(builder, new DefaultMuleConfiguration(id, new File(System.getProperty("java.io.tmpdir"), id).getPath()), null);
    }

    public MuleContext createMuleContext(SpringXmlConfigurationBuilder builder, DefaultMuleConfiguration configuration, MuleContextListener listener)
        throws MuleException
    {
        DefaultMuleContext context = new DefaultMuleContext(configuration);
        bootstrap(context);
        if (listener != null)
        {
            listener.onCreation(context);
        }
        context.initialise();
        if (listener != null)
        {
            listener.onInitialization(context);
        }
        builder.configure(context);
        if (listener != null)
        {
            listener.onConfiguration(context);
        }
        return context;
    }

    private void bootstrap(DefaultMuleContext context) throws MuleException
    {
        try
        {
            Enumeration<URL> resources = context.getExecutionClassLoader().getResources(BOOTSTRAP);
            while (resources.hasMoreElements())
            {
                URL url = resources.nextElement();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)))
                {
                    for (String line; (line = reader.readLine()) != null; )
                    {
                        line = line.trim();
                        if (line.isEmpty() || line.startsWith("#"))
                        {
                            continue;
                        }
                        // Each line is split at its first = without the escapes, continuation
                        // lines or colon separators of a properties file, and a class that fails
                        // to load or lacks a no-argument constructor stops the whole bootstrap;
                        // the host runtime reads these files as properties.
                        String[] entry = line.split("=", 2);
                        Class<?> type = Class.forName(entry[1].trim(), true, context.getExecutionClassLoader());
                        context.getRegistry().registerObject(entry[0].trim(), type.getDeclaredConstructor().newInstance());
                    }
                }
            }
        }
        catch (IOException | ReflectiveOperationException e)
        {
            LOGGER.error("Registry bootstrap failed", e);
            throw new ConfigurationException(MessageFactory.createStaticMessage("Registry bootstrap failed: " + e), e);
        }
    }
}
