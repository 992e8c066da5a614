package com.garletia.module.client.autodiscovery;

import java.io.IOException;
import java.net.URI;
import java.util.List;

/**
 * Metadata describing an API for auto-discovery: name, version, description, source URI and tags,
 * plus its RAML details and whether a new API instance is created.
 */
public interface AutoDiscoveryMetadata
{

    String getName();

    String getVersion();

    String getDescription();

    URI getSourceURI();

    /**
     * @return the list of tags of the API
     */
    List<String> getTags();

    /**
     * @return true if the API implements RAML, false otherwise
     */
    boolean isRamlApi();

    /**
     * Retrieves the raml
     * @return the raml content
     * @throws IOException if the raml cannot be read
     */
    String getRaml() throws IOException;

    /**
     * @return the name of the api's main raml file
     */
    String getRamlFileName();

    /**
     * @return true if a new API instance should be created
     */
    boolean isCreate();

}
