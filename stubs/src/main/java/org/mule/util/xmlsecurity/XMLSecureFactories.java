// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.util.xmlsecurity;

import javax.xml.stream.XMLInputFactory;

import com.ctc.wstx.stax.WstxInputFactory;

/** XML factories that read no DTD and resolve no external entity. */
public class XMLSecureFactories
{
    public static XMLSecureFactories createDefault()
    {
        return new XMLSecureFactories();
    }

    /** A new Woodstox input factory with DTD support and external entities off. */
    public XMLInputFactory getXMLInputFactory()
    {
        XMLInputFactory factory = new WstxInputFactory();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        return factory;
    }
}
