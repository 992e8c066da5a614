package com.garletia.module.policies;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * One policy of an API: its XML template, kept under a file name in the policies store. parse()
 * reads the template; an unreadable one is kept but is not valid. A root attribute
 * requiresContracts="true" asks for the API's contracts (its clients) to be fetched.
 */
public class PolicyDefinition
{
    private static final Log LOGGER = LogFactory.getLog(PolicyDefinition.class);

    private final String fileName;
    private final String definition;
    private final String apiName;
    private final String apiVersion;
    private boolean valid;
    private boolean requiresContracts;

    public PolicyDefinition(String fileName, String definition, String apiName, String apiVersion)
    {
        this.fileName = fileName;
        this.definition = definition;
        this.apiName = apiName;
        this.apiVersion = apiVersion;
    }

    public PolicyDefinition parse()
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setExpandEntityReferences(false);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(definition))).getDocumentElement();
            requiresContracts = Boolean.parseBoolean(root.getAttribute("requiresContracts"));
            valid = true;
        }
        catch (Exception e)
        {
            LOGGER.warn("Policy " + fileName + " of API " + apiName + " " + apiVersion + " is not valid: " + e.getMessage());
            valid = false;
            requiresContracts = false;
        }
        return this;
    }

    public String getFileName()
    {
        return fileName;
    }

    public String getDefinition()
    {
        return definition;
    }

    public String getApiName()
    {
        return apiName;
    }

    public String getApiVersion()
    {
        return apiVersion;
    }

    public boolean isValid()
    {
        return valid;
    }

    public boolean isRequiresContracts()
    {
        return requiresContracts;
    }
}
