/*
 * Builds an APIPlatformSla bean definition from an sla element. The optional slaId attribute
 * becomes the id property, and each direct rate-limit child becomes a RateLimit, in document
 * order.
 */
package com.garletia.module.client.config;

import com.garletia.module.client.APIPlatformSla;
import com.garletia.mule.throttling.builder.RateLimit;

import java.util.ArrayList;
import java.util.List;

import org.mule.config.spring.parsers.generic.AutoIdUtils;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SlaDefinitionParser implements BeanDefinitionParser
{

    @Override
    public BeanDefinition parse(Element element, ParserContext parserContext)
    {
        // Gives the element a generated id, based on its local name, when it has none.
        AutoIdUtils.ensureUniqueId(element, element.getLocalName());
        BeanDefinitionBuilder builder = BeanDefinitionBuilder.rootBeanDefinition(APIPlatformSla.class);
        if (element.hasAttribute("slaId"))
        {
            // Without slaId, no id property is set on the bean.
            builder.addPropertyValue("id", element.getAttribute("slaId"));
        }
        builder.addPropertyValue("rateLimits", getRateLimits(element));
        return builder.getBeanDefinition();
    }

    /**
     * Only direct children are scanned; text, comments and elements with other names are skipped,
     * so an sla with no rate-limit child gives an empty list.
     */
    private List<RateLimit> getRateLimits(Element element)
    {
        NodeList list = element.getChildNodes();
        List<RateLimit> limits = new ArrayList<RateLimit>();

        for (int i = 0; i < list.getLength(); i++)
        {
            if (list.item(i) instanceof Element)
            {
                Element item = (Element) list.item(i);
                if (item.getLocalName().equals("rate-limit"))
                {
                    RateLimit rateLimit = new RateLimit();
                    // Both attributes must parse as longs; a missing one reads as "" and
                    // Long.valueOf throws NumberFormatException. For
                    // maximumRequestsPerPeriod="100" and timePeriodMillis="60000", the limit is
                    // 100 requests per 60000 ms.
                    rateLimit.setMaximumRequestsPerPeriod(Long.valueOf(item.getAttribute("maximumRequestsPerPeriod")));
                    rateLimit.setTimePeriodMillis(Long.valueOf(item.getAttribute("timePeriodMillis")));
                    limits.add(rateLimit);
                }
            }
        }

        return limits;
    }
}
