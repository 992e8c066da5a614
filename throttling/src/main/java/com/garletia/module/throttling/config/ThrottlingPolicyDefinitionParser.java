/*
 * Turns a policy element into a bean definition for the default throttling policy builder, copying
 * its attributes and the enclosing element's id and policyName. The parser walks the child
 * elements itself: response elements become the exceeded-request response, and any other child is
 * passed to the parser registered for its name, with the result set as the algorithm builder.
 */
package com.garletia.module.throttling.config;

import com.garletia.module.throttling.builder.DefaultThrottlingPolicyBuilder;
import com.garletia.mule.throttling.policy.api.ThrottlingResponse;

import org.mule.config.spring.MuleHierarchicalBeanDefinitionParserDelegate;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ThrottlingPolicyDefinitionParser implements BeanDefinitionParser {

    @Override
    public BeanDefinition parse(Element element, ParserContext parserContext) {
        BeanDefinitionBuilder policyBuilder = BeanDefinitionBuilder.rootBeanDefinition(DefaultThrottlingPolicyBuilder.class);
        // Stops Mule's delegate from parsing the children again, since the loop below handles them
        // itself.
        policyBuilder.getBeanDefinition().setAttribute(MuleHierarchicalBeanDefinitionParserDelegate.MULE_NO_RECURSE, Boolean.TRUE);
        policyBuilder.addPropertyValue("statisticsEnabled", element.getAttribute("enableStatistics"));
        policyBuilder.addPropertyValue("notifyEveryExceededRequest", element.getAttribute("notifyEveryExceededRequest"));
        policyBuilder.addPropertyValue("id", element.getAttribute("id"));

        // The id and policyName come from the parent element and are set only when the parent
        // carries them.
        if (element.getParentNode().getAttributes().getNamedItem("id") != null) {
            policyBuilder.addPropertyValue("policyId", element.getParentNode().getAttributes().getNamedItem("id").getNodeValue());
        }

        if (element.getParentNode().getAttributes().getNamedItem("policyName") != null) {
            policyBuilder.addPropertyValue("policyName", element.getParentNode().getAttributes().getNamedItem("policyName").getNodeValue());
        }
        final NodeList list = element.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            // Text and comment nodes between children are skipped; only elements are considered.
            if (list.item(i) instanceof Element) {
                Element item = (Element) list.item(i);
                ThrottlingResponse throttlingResponse = getThrottlingResponse(item);

                if (throttlingResponse != null) {
                    // Each response element sets this same property, so a policy is expected to
                    // hold just one.
                    policyBuilder.addPropertyValue("onExceededThrottlingResponse", throttlingResponse);
                } else {
                    // Non-response children, such as rolling-time-frame-algorithm, are parsed by
                    // their registered parser with the policy bean as the containing definition.
                    policyBuilder.addPropertyValue("throttlingAlgorithmBuilder", parserContext.getDelegate().parseCustomElement(item, policyBuilder.getBeanDefinition()));
                }
            }
        }

        return policyBuilder.getBeanDefinition();

    }

    /**
     * Maps a response element to its ThrottlingResponse, or returns null for any other local name;
     * a non-numeric or absent delay attribute makes Integer.valueOf throw NumberFormatException.
     */
    private ThrottlingResponse getThrottlingResponse(Element item) {
        ThrottlingResponse throttlingResponse = null;
        if (item.getLocalName().equals("delay-response")) {
            throttlingResponse = ThrottlingResponse.delayResponse(Integer.valueOf(item.getAttribute("delayAttempts")),
                    Integer.valueOf(item.getAttribute("delayTimeInMillis")));
        } else if (item.getLocalName().equals("process-response")) {
            throttlingResponse = ThrottlingResponse.processResponse();
        } else if (item.getLocalName().equals("discard-response")) {
            throttlingResponse = ThrottlingResponse.discardResponse();
        }
        return throttlingResponse;
    }
}
