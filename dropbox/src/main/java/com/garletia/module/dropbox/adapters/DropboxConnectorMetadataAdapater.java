package com.garletia.module.dropbox.adapters;

import org.mule.api.MetadataAware;

/**
 * Adds MetadataAware to the capabilities adapter; every getter returns a constant, so results
 * never vary between calls or instances.
 */
public class DropboxConnectorMetadataAdapater extends DropboxConnectorCapabilitiesAdapter implements MetadataAware {
   private static final String MODULE_NAME        = "Dropbox";
   /**
    * Returned verbatim, including the -SNAPSHOT suffix.
    */
   private static final String MODULE_VERSION     = "3.2.3-SNAPSHOT";
   private static final String DEVKIT_VERSION     = "3.3.1";
   /**
    * Begins with DEVKIT_VERSION; nothing checks that the two agree, so change them together.
    */
   private static final String DEVKIT_BUILD       = "3.3.1.1298.3ae82a7";


   /**
   * Retrieves the official name for this module
   */
   @Override
   public String getModuleName() {
      return MODULE_NAME;
   }
   
   /**
   * Retrieves the semantic version for this module
   */
   @Override
   public String getModuleVersion() {
      return MODULE_VERSION;
   }
   
   /**
   * Retrieves the DevKit version used to generate this module
   */
   @Override
   public String getDevkitVersion() {
      return DEVKIT_VERSION;
   }
   
   /**
   * Retrieves the build identifier of the DevKit used to generate this module
   */
   @Override
   public String getDevkitBuild() {
      return DEVKIT_BUILD;
   }
}
