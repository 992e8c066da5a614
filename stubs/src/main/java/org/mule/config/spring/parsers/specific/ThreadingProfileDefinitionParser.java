// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.config.spring.parsers.specific;

import org.mule.api.config.ThreadingProfile;
import org.mule.config.MutableThreadingProfile;
import org.mule.config.spring.parsers.generic.ChildDefinitionParser;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/**
 * A threading profile set on its parent through the named property: maxThreadsActive,
 * maxThreadsIdle, maxBufferSize, threadTTL, threadWaitTimeout and poolExhaustedAction (WAIT,
 * DISCARD, DISCARD_OLDEST, ABORT or RUN); what is not given keeps the defaults of a new profile.
 */
public class ThreadingProfileDefinitionParser extends ChildDefinitionParser
{
    private static final String POOL_EXHAUSTED_ACTION = "poolExhaustedAction";
    private static final String[] ACTIONS = {"WAIT", "DISCARD", "DISCARD_OLDEST", "ABORT", "RUN"};

    public ThreadingProfileDefinitionParser(String propertyName, String defaultProfileName)
    {
        super(propertyName, MutableThreadingProfile.class);
    }

    @Override
    protected void doParse(Element element, ParserContext parserContext, BeanDefinitionBuilder builder)
    {
        super.doParse(element, parserContext, builder);
        if (element.hasAttribute(POOL_EXHAUSTED_ACTION))
        {
            String action = element.getAttribute(POOL_EXHAUSTED_ACTION);
            int value = java.util.Arrays.asList(ACTIONS).indexOf(action);
            if (value < 0)
            {
                throw new IllegalArgumentException("Unknown poolExhaustedAction " + action);
            }
            builder.addPropertyValue(POOL_EXHAUSTED_ACTION, value + ThreadingProfile.WHEN_EXHAUSTED_WAIT);
        }
    }
}
