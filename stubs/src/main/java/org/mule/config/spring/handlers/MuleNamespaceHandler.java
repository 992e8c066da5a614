// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.config.spring.handlers;

import org.mule.config.spring.parsers.generic.ChildDefinitionParser;
import org.mule.config.spring.parsers.generic.OrphanDefinitionParser;
import org.mule.construct.Flow;
import org.mule.endpoint.DefaultEndpointFactory;
import org.mule.processor.AddFlowVariableProcessor;
import org.mule.processor.AddPropertyProcessor;
import org.mule.processor.LoggerMessageProcessor;
import org.mule.processor.SetPayloadMessageProcessor;
import org.mule.source.PollingMessageSource;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** The core namespace: the root element, flows and the few core processors the examples use. */
public class MuleNamespaceHandler extends AbstractMuleNamespaceHandler
{
    public static final String MULE_CONTEXT = "_muleContext";

    @Override
    public void init()
    {
        // In this stub only the elements registered below have parsers, whereas Mule's core
        // namespace handler registers many more. Spring stops the configuration with a parsing
        // error on any other core element.
        registerIgnoredElement("application");
        registerBeanDefinitionParser("flow", new OrphanDefinitionParser(Flow.class, true)
        {
            @Override
            protected void doParse(Element element, ParserContext parserContext, BeanDefinitionBuilder builder)
            {
                builder.addConstructorArgValue(element.getAttribute(ATTRIBUTE_NAME));
                builder.addConstructorArgReference(MULE_CONTEXT);
                super.doParse(element, parserContext, builder);
            }
        });
        registerBeanDefinitionParser("logger", new ChildDefinitionParser("messageProcessor", LoggerMessageProcessor.class));
        registerBeanDefinitionParser("set-payload", new ChildDefinitionParser("messageProcessor", SetPayloadMessageProcessor.class));
        registerBeanDefinitionParser("set-variable", new ChildDefinitionParser("messageProcessor", AddFlowVariableProcessor.class));
        registerBeanDefinitionParser("set-property", new ChildDefinitionParser("messageProcessor", AddPropertyProcessor.class));
        registerBeanDefinitionParser("custom-processor", new CustomProcessorDefinitionParser());
        registerBeanDefinitionParser("poll", new ChildDefinitionParser("messageSource", PollingMessageSource.class));
        registerBeanDefinitionParser("inbound-endpoint", new EndpointDefinitionParser("messageSource", true));
        registerBeanDefinitionParser("outbound-endpoint", new EndpointDefinitionParser("messageProcessor", false));
    }

    /** {@code inbound-endpoint} and {@code outbound-endpoint address="..."}: built by the registry's endpoint factory. */
    static class EndpointDefinitionParser extends ChildDefinitionParser
    {
        private final boolean inbound;

        EndpointDefinitionParser(String setterProperty, boolean inbound)
        {
            super(setterProperty, DefaultEndpointFactory.class);
            this.inbound = inbound;
        }

        @Override
        protected void doParse(Element element, ParserContext parserContext, BeanDefinitionBuilder builder)
        {
            // Only the address attribute is read, because this override does not call the generic
            // attribute handling. Mule's endpoint parsers take many more attributes of the
            // element.
            builder.setFactoryMethod("build");
            builder.addConstructorArgReference(MULE_CONTEXT);
            builder.addConstructorArgValue(element.getAttribute("address"));
            builder.addConstructorArgValue(inbound);
        }
    }

    /** {@code custom-processor class="..."} with optional {@code property name value|ref} children. */
    static class CustomProcessorDefinitionParser extends ChildDefinitionParser
    {
        CustomProcessorDefinitionParser()
        {
            super("messageProcessor", null);
            addIgnored(ATTRIBUTE_CLASS);
            addBeanFlag(org.mule.config.spring.MuleHierarchicalBeanDefinitionParserDelegate.MULE_NO_RECURSE);
        }

        @Override
        protected Class<?> getBeanClass(Element element)
        {
            try
            {
                return Class.forName(element.getAttribute(ATTRIBUTE_CLASS), true, Thread.currentThread().getContextClassLoader());
            }
            catch (ClassNotFoundException e)
            {
                throw new IllegalArgumentException("Unknown custom-processor class " + element.getAttribute(ATTRIBUTE_CLASS), e);
            }
        }

        @Override
        protected void doParse(Element element, ParserContext parserContext, BeanDefinitionBuilder builder)
        {
            super.doParse(element, parserContext, builder);
            for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
            {
                if (child instanceof Element && "property".equals(child.getLocalName()))
                {
                    Element property = (Element) child;
                    if (property.hasAttribute("ref"))
                    {
                        builder.addPropertyValue(property.getAttribute("name"), new RuntimeBeanReference(property.getAttribute("ref")));
                    }
                    else
                    {
                        builder.addPropertyValue(property.getAttribute("name"), property.getAttribute("value"));
                    }
                }
            }
        }
    }
}
