/*
 * Whitelist variant of the shared IP policy parser: isWhitelist answers true, and setterMethod
 * passes straight through.
 */
package com.garletia.module.ip.config;

public class IpWhitelistDefininitionParser extends IpDefinitionParser
{


    public IpWhitelistDefininitionParser(String setterMethod)
    {
        super(setterMethod);
    }

    @Override
    protected boolean isWhitelist() {
        return true;
    }
}
