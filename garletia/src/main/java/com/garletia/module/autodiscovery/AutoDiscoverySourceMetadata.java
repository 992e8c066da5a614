/*
 * A bean filled through setters, whose derived values are computed on every call instead of being
 * stored. The flow id comes from the flow's name and the source URI from the flow through
 * MessageSourceUtils. The API key is a new ApiKey built from name and version. The raml field
 * holds a file path, not contents, and getRaml reads the file each time it is called.
 */
package com.garletia.module.autodiscovery;

import com.garletia.module.autodiscovery.utils.ApiKey;
import com.garletia.module.client.autodiscovery.AutoDiscoveryMetadata;
import com.garletia.module.client.utils.MessageSourceUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.mule.construct.Flow;

/**
 * An API an application declares for auto-discovery ({@code api} element): its name and version on
 * the platform and the flow that serves it, whose message source gives the API's URI. With a RAML
 * file the API is a RAML API and the file is uploaded as its root RAML.
 */
public class AutoDiscoverySourceMetadata implements AutoDiscoveryMetadata
{
    private String name;
    private String version;
    private String description;
    /**
     * Starts out empty; setTags replaces the list instead of adding to it.
     */
    private List<String> tags = new ArrayList<String>();
    /**
     * Stays true unless a create value is set explicitly.
     */
    private boolean create = true;
    private Flow flow;
    /**
     * Path to the RAML file; null marks an API that is not a RAML API.
     */
    private String raml;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public List<String> getTags()
    {
        return tags;
    }

    /** Comma-separated. */
    public void setTags(String tags)
    {
        // A fresh list drops earlier tags, and entries are trimmed with blanks skipped: " a, ,b "
        // gives [a, b]. A null string throws NullPointerException.
        this.tags = new ArrayList<String>();
        for (String tag : tags.split(","))
        {
            if (!tag.trim().isEmpty())
            {
                this.tags.add(tag.trim());
            }
        }
    }

    public boolean isCreate()
    {
        return create;
    }

    public void setCreate(boolean create)
    {
        this.create = create;
    }

    public Flow getFlow()
    {
        return flow;
    }

    public void setFlow(Flow flow)
    {
        this.flow = flow;
    }

    public String getFlowId()
    {
        // Null while no flow has been set.
        return flow == null ? null : flow.getName();
    }

    public URI getSourceURI()
    {
        return MessageSourceUtils.getUriFromFlow(flow);
    }

    public ApiKey getApiKey()
    {
        return new ApiKey(name, version);
    }

    public void setRaml(String raml)
    {
        this.raml = raml;
    }

    public boolean isRamlApi()
    {
        return raml != null;
    }

    public String getRaml() throws IOException
    {
        // The whole file is read as UTF-8 on every call, and a missing or unreadable file throws
        // IOException. A relative path resolves against the working directory.
        return raml == null ? null : new String(Files.readAllBytes(new File(raml).toPath()), StandardCharsets.UTF_8);
    }

    public String getRamlFileName()
    {
        // Only the last path segment is returned: "apis/orders.raml" gives "orders.raml".
        return raml == null ? null : new File(raml).getName();
    }
}
