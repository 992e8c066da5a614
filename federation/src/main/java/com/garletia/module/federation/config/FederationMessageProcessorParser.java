/*
 * Spring XML parser for a Mule message-filter element. After the standard filter setup, it copies
 * a policyName attribute from the element's grandparent node onto the bean being assembled.
 */
package com.garletia.module.federation.config;

import org.mule.config.spring.parsers.assembly.BeanAssembler;
import org.mule.config.spring.parsers.specific.MessageFilterDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FederationMessageProcessorParser extends MessageFilterDefinitionParser {

  public FederationMessageProcessorParser(Class<?> clazz) {
    super(clazz);
  }

  @Override
  public void postProcess(ParserContext parserContext, BeanAssembler assembler, Element element) {
    super.postProcess(parserContext, assembler, element);
    // Only the grandparent, two levels up, is examined; when that node has no attributes or no
    // policyName, no property is added.
    Node node = element.getParentNode();
    if (node != null && node.getParentNode() != null) {
      Node grandFather = node.getParentNode();
      if(grandFather.getAttributes()!=null&& grandFather.getAttributes().getNamedItem("policyName")!=null)
        assembler.extendBean("policyName",grandFather.getAttributes().getNamedItem("policyName").getNodeValue(),false);
    }
  }

}
