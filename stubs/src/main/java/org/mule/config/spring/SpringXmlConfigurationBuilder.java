// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.config.spring;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.config.ConfigurationException;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.context.MuleContextAware;
import org.mule.config.i18n.MessageFactory;
import org.mule.config.spring.handlers.MuleNamespaceHandler;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

/**
 * Reads an application's XML configuration (files or class path resources) with the modules'
 * namespace handlers, resolves ${...} from system properties, and registers each top-level bean in
 * the context's registry (other objects before flows). Spring bean post-processors in the registry
 * see every bean the configuration creates, nested ones included.
 */
public class SpringXmlConfigurationBuilder
{
    private final String[] configResources;

    public SpringXmlConfigurationBuilder(String configResources)
    {
        this(configResources.split(","));
    }

    public SpringXmlConfigurationBuilder(String[] configResources)
    {
        this.configResources = configResources;
    }

    public void configure(final MuleContext muleContext) throws ConfigurationException
    {
        try
        {
            // Beans come from a plain Spring bean factory and are copied one by one into the
            // context's registry, while Mule itself builds a Spring application context from the
            // configuration and adds it to the context as a registry of its own.
            DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
            factory.setBeanClassLoader(muleContext.getExecutionClassLoader());
            factory.registerSingleton(MuleNamespaceHandler.MULE_CONTEXT, muleContext);
            factory.addBeanPostProcessor(new BeanPostProcessor()
            {
                @Override
                public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException
                {
                    if (bean instanceof MuleContextAware)
                    {
                        ((MuleContextAware) bean).setMuleContext(muleContext);
                    }
                    return bean;
                }
            });
            // Bean post-processors an extension registered in the app before its configuration see every bean of it.
            for (BeanPostProcessor processor : muleContext.getRegistry().lookupObjects(BeanPostProcessor.class))
            {
                factory.addBeanPostProcessor(processor);
            }
            XmlBeanDefinitionReader reader = new XmlBeanDefinitionReader(factory);
            reader.setDocumentReaderClass(MuleBeanDefinitionDocumentReader.class);
            reader.setBeanClassLoader(muleContext.getExecutionClassLoader());
            for (String config : configResources)
            {
                reader.loadBeanDefinitions(resource(config.trim()));
            }
            PropertySourcesPlaceholderConfigurer placeholders = new PropertySourcesPlaceholderConfigurer();
            // Placeholders resolve only from this StandardEnvironment. A bare
            // DefaultListableBeanFactory does not run bean factory post-processors declared in the
            // configuration, so a placeholder configurer written in the XML has no effect here.
            placeholders.setEnvironment(new StandardEnvironment());
            placeholders.postProcessBeanFactory(factory);
            factory.preInstantiateSingletons();

            List<String> flows = new ArrayList<String>();
            for (String name : factory.getBeanDefinitionNames())
            {
                BeanDefinition definition = factory.getBeanDefinition(name);
                if (definition.isAbstract() || !definition.isSingleton()
                    || Boolean.TRUE.equals(definition.getAttribute(MuleHierarchicalBeanDefinitionParserDelegate.MULE_NO_REGISTRATION)))
                {
                    continue;
                }
                if (factory.isTypeMatch(name, FlowConstruct.class))
                {
                    flows.add(name);
                }
                else
                {
                    muleContext.getRegistry().registerObject(name, factory.getBean(name));
                }
            }
            for (String name : flows)
            {
                muleContext.getRegistry().registerObject(name, factory.getBean(name));
            }
        }
        catch (MuleException | BeansException e)
        {
            throw new ConfigurationException(MessageFactory.createStaticMessage("Could not configure the application: " + e.getMessage()), e);
        }
    }

    private static Resource resource(String config)
    {
        return new File(config).exists() ? new FileSystemResource(config) : new ClassPathResource(config);
    }
}
