/*
 * Packages a gateway source for endpoint registration: it takes the source's preferred URI and
 * picks a type by precedence, where the RAML flag beats WSDL detection and only then does the URI
 * scheme separate HTTP from non-HTTP.
 */
package com.garletia.module.client.autodiscovery;

import com.garletia.module.client.autodiscovery.AutoDiscoveryMetadata;
import com.garletia.module.client.utils.MessageSourceUtils;
import com.garletia.module.client.APIPlatformSourceTypeEnum;
import com.garletia.module.endpoint.GatewayMessageSource;

import java.net.URI;

/**
 * Endpoint data sent to the platform: the source's preferred URI and a type derived from it.
 */
public class AutoDiscoverySource
{
    private String sourceUri;
    private APIPlatformSourceTypeEnum type;


    public AutoDiscoverySource(AutoDiscoveryMetadata autoDiscoveryMetadata, GatewayMessageSource gatewayMessageSource)
    {
        // Must be assigned before getSourceType, which parses it.
        this.sourceUri = gatewayMessageSource.getPreferredSource();

        // Computed once here, so getType returns this stored value.
        this.type = getSourceType(autoDiscoveryMetadata, gatewayMessageSource);
    }

    private APIPlatformSourceTypeEnum getSourceType(AutoDiscoveryMetadata autoDiscoveryMetadata, GatewayMessageSource gatewayMessageSource)
    {
        // Checked first, so a RAML API whose source is also detected as WSDL is still reported as
        // RAML.
        if (autoDiscoveryMetadata.isRamlApi())
        {
            return APIPlatformSourceTypeEnum.RAML;
        }
        if (MessageSourceUtils.isWsdlSourceType(gatewayMessageSource))
        {
            return APIPlatformSourceTypeEnum.WSDL;
        }
        URI uri = URI.create(sourceUri);
        if (!uri.getScheme().equals("http") && !uri.getScheme().equals("https"))
        {
            return APIPlatformSourceTypeEnum.NONHTTP;
        }
        return APIPlatformSourceTypeEnum.HTTP;
    }

    public String getSourceUri()
    {
        return sourceUri;
    }

    public APIPlatformSourceTypeEnum getType()
    {
        return type;
    }
}
