// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.module.http.config;

import org.mule.config.spring.handlers.AbstractMuleNamespaceHandler;
import org.mule.config.spring.parsers.generic.ChildDefinitionParser;
import org.mule.config.spring.parsers.generic.OrphanDefinitionParser;
import org.mule.module.http.internal.listener.DefaultHttpListener;
import org.mule.module.http.internal.listener.DefaultHttpListenerConfig;

/** The HTTP namespace: {@code listener-config} (host, port) and {@code listener} (config-ref, path). */
public class HttpNamespaceHandler extends AbstractMuleNamespaceHandler
{
    @Override
    public void init()
    {
        registerBeanDefinitionParser("listener-config", new OrphanDefinitionParser(DefaultHttpListenerConfig.class, true).removeIgnored("name"));
        registerBeanDefinitionParser("listener", new ChildDefinitionParser("messageSource", DefaultHttpListener.class));
    }
}
