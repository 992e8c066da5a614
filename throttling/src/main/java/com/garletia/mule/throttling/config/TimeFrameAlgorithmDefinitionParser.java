/*
 * Turns an algorithm element of the XML configuration into a Spring bean definition for the
 * builder class its subclass names. The builder's rateLimits property is filled with one RateLimit
 * per rate-limit child, in document order.
 */
package com.garletia.mule.throttling.config;

import com.garletia.mule.throttling.builder.RateLimit;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.xml.DomUtils;
import org.w3c.dom.Element;

/**
 * An algorithm builder over the element's {@code rate-limit} children
 * ({@code maximumRequestsPerPeriod}, {@code timePeriodMillis}), for the enclosing policy to use.
 */
public abstract class TimeFrameAlgorithmDefinitionParser implements BeanDefinitionParser
{
    /**
     * The bean class of every definition this parser returns, fixed by the subclass constructor.
     */
    private final Class<?> builderClass;

    protected TimeFrameAlgorithmDefinitionParser(Class<?> builderClass)
    {
        this.builderClass = builderClass;
    }

    @Override
    public BeanDefinition parse(Element element, ParserContext parserContext)
    {
        final List<RateLimit> rateLimits = new ArrayList<RateLimit>();
        // Only the direct children named rate-limit are read; an element with none gives the
        // builder an empty list.
        for (Element item : DomUtils.getChildElementsByTagName(element, "rate-limit"))
        {
            final RateLimit rateLimit = new RateLimit();
            // Long.valueOf throws NumberFormatException when the attribute is not a whole number,
            // and that stops parsing of the configuration.
            rateLimit.setMaximumRequestsPerPeriod(Long.valueOf(item.getAttribute("maximumRequestsPerPeriod")));
            rateLimit.setTimePeriodMillis(Long.valueOf(item.getAttribute("timePeriodMillis")));
            rateLimits.add(rateLimit);
        }
        // A root definition has no parent bean; the list is handed to the builder through
        // setRateLimits when the bean is created.
        return BeanDefinitionBuilder.rootBeanDefinition(builderClass).addPropertyValue("rateLimits", rateLimits).getBeanDefinition();
    }
}
