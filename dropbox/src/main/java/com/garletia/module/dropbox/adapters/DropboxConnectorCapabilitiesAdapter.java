package com.garletia.module.dropbox.adapters;

import com.garletia.module.dropbox.DropboxConnector;

/**
 * First link of the adapter chain over the connector (capabilities, then metadata, then OAuth 1); the
 * connector declares no capability beyond its operations, so this link adds nothing.
 */
public class DropboxConnectorCapabilitiesAdapter extends DropboxConnector {
}
