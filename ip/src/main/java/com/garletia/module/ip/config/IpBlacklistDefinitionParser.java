/*
 * Blacklist variant of the shared IP policy parser: isWhitelist answers false.
 */
package com.garletia.module.ip.config;

public class IpBlacklistDefinitionParser extends IpDefinitionParser {


  public IpBlacklistDefinitionParser(String setterMethod) {
    super(setterMethod);
  }

  @Override
  protected boolean isWhitelist() {
    return false;
  }
}
