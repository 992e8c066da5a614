package com.garletia.module.ip.config;

import com.garletia.module.ip.IPRange;
import com.garletia.module.ip.IpFilterPolicy;

import java.util.LinkedHashSet;
import java.util.Set;

import org.mule.config.spring.parsers.assembly.BeanAssembler;
import org.mule.config.spring.parsers.generic.ChildDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.xml.DomUtils;
import org.w3c.dom.Element;

/**
 * Builds the {@link IpFilterPolicy} of a whitelist or blacklist element: its {@code ip} children
 * ({@code value}: an address or a CIDR range) and the enclosing filter's {@code ipAddress}
 * expression; the policy is set on the filter through the setter property.
 */
public abstract class IpDefinitionParser extends ChildDefinitionParser
{
    public static final String IP_ELEMENT = "ip";
    public static final String IP_VALUE_ATTRIBUTE = "value";
    public static final String IP_ADDRESS_ATTRIBUTE = "ipAddress";

    public IpDefinitionParser(String setterMethod)
    {
        super(setterMethod, IpFilterPolicy.class);
    }

    protected abstract boolean isWhitelist();

    @Override
    public void postProcess(ParserContext parserContext, BeanAssembler assembler, Element element)
    {
        Set<IPRange> ips = new LinkedHashSet<>();
        for (Element ip : DomUtils.getChildElementsByTagName(element, IP_ELEMENT))
        {
            ips.add(new IPRange(ip.getAttribute(IP_VALUE_ATTRIBUTE)));
        }
        assembler.extendBean("whitelist", isWhitelist(), false);
        assembler.extendBean("ips", ips, false);
        Element filter = (Element) element.getParentNode();
        if (filter.hasAttribute(IP_ADDRESS_ATTRIBUTE))
        {
            assembler.extendBean(IP_ADDRESS_ATTRIBUTE, filter.getAttribute(IP_ADDRESS_ATTRIBUTE), false);
        }
    }
}
