/*
 * Adds fixed module and build identification on top of the capabilities adapter. Each of the four
 * MetadataAware getters returns one of the private string constants below, so the reported values
 * change only when those constants are edited.
 */
package com.garletia.module.dropbox.adapters;

import org.mule.api.MetadataAware;

public class DropboxConnectorMetadataAdapater extends DropboxConnectorCapabilitiesAdapter implements MetadataAware {

    private static final String MODULE_NAME = "Dropbox";
    private static final String MODULE_VERSION = "3.2.3-SNAPSHOT";
    private static final String DEVKIT_VERSION = "3.3.1";
    private static final String DEVKIT_BUILD = "master.1292.1980b66";


    @Override
    public String getModuleName() {
        return MODULE_NAME;
    }

    @Override
    public String getModuleVersion() {
        return MODULE_VERSION;
    }

    @Override
    public String getDevkitVersion() {
        return DEVKIT_VERSION;
    }

    @Override
    public String getDevkitBuild() {
        return DEVKIT_BUILD;
    }

}
