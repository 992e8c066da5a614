/*
 * Keeps each API's applied policies in memory and mirrors them in the policies directory. The
 * constructor loads every index under "apis" and reads and parses each policy file it lists.
 * upsert writes the policy files and then the index before it swaps the entry in memory; removeApi
 * drops the entry and its index. Both then delete the old entry's policy files that no remaining
 * API lists, which they find through load, a lookup in memory only. Every public method locks on
 * the store, so these steps never interleave.
 */
package com.garletia.module.policies.store;

import com.garletia.module.autodiscovery.utils.ApiKey;
import com.garletia.module.policies.PolicyDefinition;
import com.garletia.module.policies.store.entry.ApiPoliciesEntry;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The applied policies, kept in the policies directory: each policy in its own file, and for each
 * API a file "apis/&lt;name&gt;@&lt;version&gt;.api" that holds the name, the version and the
 * API's policy file names, one a line. What the directory holds is read back at start.
 */
public class PoliciesStore
{
    private static final String APIS = "apis";
    private static final String API_EXTENSION = ".api";

    private final File directory;
    private final Map<ApiKey, ApiPoliciesEntry> apis = new LinkedHashMap<ApiKey, ApiPoliciesEntry>();

    public PoliciesStore(File directory)
    {
        this.directory = directory;
        // listFiles gives null when the apis folder does not exist yet, so a fresh directory loads
        // no API instead of failing.
        File[] indexes = new File(directory, APIS).listFiles();
        for (File index : indexes == null ? new File[0] : indexes)
        {
            try
            {
                List<String> lines = Files.readAllLines(index.toPath(), StandardCharsets.UTF_8);
                List<PolicyDefinition> policies = new ArrayList<PolicyDefinition>();
                // An index with fewer than two lines makes subList throw. Like a missing or
                // unparsable policy file, that ends construction with IllegalStateException, so
                // one bad index stops the whole store from loading.
                for (String fileName : lines.subList(2, lines.size()))
                {
                    policies.add(read(fileName, lines.get(0), lines.get(1)));
                }
                ApiKey apiKey = new ApiKey(lines.get(0), lines.get(1));
                apis.put(apiKey, new ApiPoliciesEntry(apiKey, policies));
            }
            catch (IOException | RuntimeException e)
            {
                throw new IllegalStateException("Cannot read the policies index " + index, e);
            }
        }
    }

    /** The stored policy under this file name, parsed, or null. */
    public synchronized PolicyDefinition load(String fileName)
    {
        for (ApiPoliciesEntry entry : apis.values())
        {
            for (PolicyDefinition policy : entry.getPolicies())
            {
                // Returns the instance parsed at start or passed to upsert; the file is not read
                // again.
                if (policy.getFileName().equals(fileName))
                {
                    return policy;
                }
            }
        }
        return null;
    }

    /** Stores the API's policies in place of those it had. */
    public synchronized void upsert(ApiPoliciesEntry entry)
    {
        // getKey is declared Serializable; the cast holds because ApiPoliciesEntry is built with
        // an ApiKey.
        ApiKey apiKey = (ApiKey) entry.getKey();
        List<String> lines = new ArrayList<String>(Arrays.asList(apiKey.getName(), apiKey.getVersion()));
        try
        {
            for (PolicyDefinition policy : entry.getPolicies())
            {
                Files.write(new File(directory, policy.getFileName()).toPath(), policy.getDefinition().getBytes(StandardCharsets.UTF_8));
                lines.add(policy.getFileName());
            }
            File index = indexFile(apiKey);
            index.getParentFile().mkdirs();
            Files.write(index.toPath(), lines, StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Cannot store the policies of API " + apiKey, e);
        }
        // The map changes only after every file is written, so a failed write leaves the old entry
        // in memory, while files already written stay on disk.
        ApiPoliciesEntry previous = apis.put(apiKey, entry);
        if (previous != null)
        {
            // Cleanup runs after the put, so names the new entry shares with the old one are still
            // found and kept: old [a, b] and new [b, c] delete only a.
            deleteUnused(previous.getPolicyNames());
        }
    }

    public synchronized boolean containsApi(ApiKey apiKey)
    {
        return apis.containsKey(apiKey);
    }

    public synchronized ApiPoliciesEntry getApi(ApiKey apiKey)
    {
        return apis.get(apiKey);
    }

    public synchronized List<ApiPoliciesEntry> loadApis()
    {
        // A copy of the list, so later upserts and removals don't change what the caller iterates;
        // the entries themselves are shared.
        return new ArrayList<ApiPoliciesEntry>(apis.values());
    }

    /** Removes the API and the policy files no other API uses. */
    public synchronized void removeApi(ApiKey apiKey)
    {
        // The entry leaves the map before cleanup, so its own listing no longer keeps its files
        // alive; the index file is deleted even for an API that is not stored.
        ApiPoliciesEntry removed = apis.remove(apiKey);
        indexFile(apiKey).delete();
        if (removed != null)
        {
            deleteUnused(removed.getPolicyNames());
        }
    }

    private void deleteUnused(List<String> fileNames)
    {
        for (String fileName : fileNames)
        {
            if (load(fileName) == null)
            {
                new File(directory, fileName).delete();
            }
        }
    }

    private PolicyDefinition read(String fileName, String apiName, String apiVersion) throws IOException
    {
        String template = new String(Files.readAllBytes(new File(directory, fileName).toPath()), StandardCharsets.UTF_8);
        return new PolicyDefinition(fileName, template, apiName, apiVersion).parse();
    }

    private File indexFile(ApiKey apiKey)
    {
        try
        {
            return new File(new File(directory, APIS), URLEncoder.encode(apiKey.getName(), "UTF-8") + "@"
                    + URLEncoder.encode(apiKey.getVersion(), "UTF-8") + API_EXTENSION);
        }
        catch (IOException e)
        {
            // UnsupportedEncodingException is the only IOException possible here, and every Java
            // platform supports UTF-8.
            throw new IllegalStateException(e);
        }
    }
}
