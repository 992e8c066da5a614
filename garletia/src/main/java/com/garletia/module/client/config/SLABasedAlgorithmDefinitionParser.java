/*
 * Picks one of two SLA algorithm builder beans from the element's attributes and adds the API ids
 * to it. A pingfederate-filter-ref attribute selects the PingFederate builder, wired to the
 * referenced bean. Otherwise both client id and secret expressions are required and are passed to
 * the plain builder.
 */
package com.garletia.module.client.config;

import com.garletia.module.client.sla.SLABasedAlgorithmBuilder;
import com.garletia.module.client.sla.SLABasedPingFederateAlgorithmBuilder;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class SLABasedAlgorithmDefinitionParser implements BeanDefinitionParser
{

    @Override
    public BeanDefinition parse(Element element, ParserContext parserContext)
    {
        BeanDefinitionBuilder policyBuilder;
        // The reference is checked first, so if the reference and the expressions are both
        // present, the expressions are ignored.
        if (element.hasAttribute("pingfederate-filter-ref"))
        {
            String pfFilterRef = element.getAttribute("pingfederate-filter-ref");
            policyBuilder = BeanDefinitionBuilder.rootBeanDefinition(SLABasedPingFederateAlgorithmBuilder.class);
            // RuntimeBeanReference looks up the named bean only when this bean is created, so the
            // referenced bean may be declared anywhere in the context.
            policyBuilder.addPropertyValue("pingFederateMessageProcessor", new RuntimeBeanReference(pfFilterRef));
        }
        else
        {
            // Only the presence of each attribute is checked, so an empty expression still passes.
            if (!element.hasAttribute("clientIdExpression") || !element.hasAttribute("clientSecretExpression"))
            {
                throw new IllegalArgumentException("Both clientIdExpression and clientSecretExpression attributes are required.");
            }

            policyBuilder = BeanDefinitionBuilder.rootBeanDefinition(SLABasedAlgorithmBuilder.class);
            policyBuilder.addPropertyValue("clientIdExpression", element.getAttribute("clientIdExpression"));
            policyBuilder.addPropertyValue("clientSecretExpression", element.getAttribute("clientSecretExpression"));

        }
        // Both branches set apiId and apiVersionId, as empty strings when the attributes are
        // absent.
        policyBuilder.addPropertyValue("apiId", element.getAttribute("apiId"));
        policyBuilder.addPropertyValue("apiVersionId", element.getAttribute("apiVersionId"));
        return policyBuilder.getBeanDefinition();
    }

}
