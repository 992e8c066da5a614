/*
 * Stores one serialized policy-definitions response per API as a file in a "cache" folder under
 * the policies directory, and reads, deletes and prunes those files. Each file name encodes the
 * API name, version and name length, so getApiKey can turn a file back into a key;
 * evictPolicyCache relies on that to delete files for APIs missing from a given set. Each write
 * and delete is reported to the registered listeners afterwards.
 */
package com.garletia.module.client.cache;

import com.garletia.module.autodiscovery.utils.ApiKey;
import com.garletia.module.client.model.PolicyDefinitionsResponse;
import com.garletia.module.policies.store.PoliciesDirectoryUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.util.FileUtils;
import org.mule.util.SerializationUtils;

public class PolicyCache
{

    private static final Logger LOGGER = LogManager.getLogger(PolicyCache.class);


    public static final String POLICY_CACHE_PROPERTY = "anypoint.platform.policycache";

    private static final String POLICY_CACHE_FOLDER = "cache";
    private static final String CACHE_EXTENSION = ".cache";
    private static final String SEP = "_";

    private File policyCacheDirectory;
    private boolean enabled;
    private List<PolicyCacheEventListener> listeners = new ArrayList<PolicyCacheEventListener>();

    public PolicyCache()
    {
        policyCacheDirectory = new File(new PoliciesDirectoryUtil().getDirectory(), POLICY_CACHE_FOLDER);
        // Read once at construction. The property defaults to "true"; any other value, including a
        // blank one that trimToNull turns into null, makes Boolean.valueOf yield false and
        // disables caching.
        enabled = Boolean.valueOf(StringUtils.trimToNull(System.getProperty(POLICY_CACHE_PROPERTY, "true")));
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Creates the directory on first use; getCacheFile also comes through here, so every file path
     * requires caching to be enabled.
     */
    public File getPolicyCacheDirectory()
    {
        if (!enabled)
        {
            throw new IllegalStateException("Policy caching is disabled");
        }
        if (!policyCacheDirectory.exists() && !policyCacheDirectory.mkdirs())
        {
            throw new IllegalArgumentException("Policy cache directory could not be created at " + policyCacheDirectory.getAbsolutePath());
        }
        return policyCacheDirectory;
    }

    /**
     * Unlike the other public methods, this does not check enabled, so it throws if caching is
     * disabled. Files without the ".cache" suffix are never evicted.
     */
    public File[] getPolicyCacheFiles()
    {
        return getPolicyCacheDirectory().listFiles(new FilenameFilter()
        {

            @Override
            public boolean accept(File dir, String name)
            {
                return name.endsWith(CACHE_EXTENSION);
            }
        });
    }

    public void cachePoliciesResponse(PolicyDefinitionsResponse policyDefinitionsResponse, ApiKey apiKey)
    {
        if (!enabled)
        {
            return;
        }
        try
        {
            // Listeners are told only after serialization returns, so a FileNotFoundException
            // skips them.
            SerializationUtils.serialize(policyDefinitionsResponse, new FileOutputStream(getCacheFile(apiKey)));
            for (PolicyCacheEventListener listener : listeners)
            {
                listener.entryAdded(policyDefinitionsResponse, apiKey);
            }
        }
        catch (FileNotFoundException e)
        {
            LOGGER.error("Cannot cache policies response for API " + apiKey, e);
        }
    }

    public PolicyDefinitionsResponse getCachedPoliciesResponse(ApiKey apiKey)
    {
        if (!enabled)
        {
            return null;
        }
        PolicyDefinitionsResponse apiPoliciesFromLastRun = null;
        try
        {
            apiPoliciesFromLastRun = (PolicyDefinitionsResponse) SerializationUtils.deserialize(new FileInputStream(getCacheFile(apiKey)));
        }
        catch (FileNotFoundException e)
        {
            LOGGER.info("There are no cached policies for API " + apiKey);
        }
        return apiPoliciesFromLastRun;
    }

    /**
     * visitedApis holds the APIs still in use; every cache file whose decoded key is not in it is
     * deleted and reported as removed.
     */
    public void evictPolicyCache(Set<ApiKey> visitedApis)
    {
        if (!enabled)
        {
            return;
        }
        for (File cacheFile : getPolicyCacheFiles())
        {
            ApiKey apiKey = getApiKey(cacheFile);
            if (!visitedApis.contains(apiKey))
            {
                removeCachedFile(apiKey, cacheFile);
            }
        }
    }

    public void removeCachedPoliciesResponse(ApiKey apiKey)
    {
        if (!enabled)
        {
            return;
        }
        removeCachedFile(apiKey, getCacheFile(apiKey));
    }

    private void removeCachedFile(ApiKey apiKey, File cacheFile)
    {
        LOGGER.debug("Removing policies cache entry " + cacheFile.getName() + " for removed API " + apiKey);
        // deleteQuietly does not throw, so listeners are notified even if the file was already
        // gone.
        FileUtils.deleteQuietly(cacheFile);
        for (PolicyCacheEventListener listener : listeners)
        {
            listener.entryRemoved(apiKey);
        }
    }

    private File getCacheFile(ApiKey apiKey)
    {
        // The trailing name length lets getApiKey recover names containing the separator, e.g.
        // name "my_api", version "1.0" gives "my_api_1.0_6.cache".
        final String fileName = apiKey.getName() + SEP + apiKey.getVersion() + SEP + apiKey.getName().length() + CACHE_EXTENSION;
        return new File(getPolicyCacheDirectory(), fileName);
    }

    private ApiKey getApiKey(File cacheFile)
    {
        try
        {
            String fileName = cacheFile.getName();
            // For "my_api_1.0_6.cache" the regex leaves "6", so name is "my_api" and version runs
            // from index 7 to the last "_" at index 10, giving "1.0".
            int nameLength = Integer.parseInt(fileName.replaceAll(".+_([0-9]+)" + CACHE_EXTENSION, "$1"));
            String name = fileName.substring(0, nameLength);
            String version = fileName.substring(nameLength + 1, fileName.lastIndexOf(SEP));
            return new ApiKey(name, version);
        }
        catch (RuntimeException e)
        {
            // A non-numeric or out-of-range length throws here, and the file gets the fixed
            // invalid key, so eviction deletes it unless visitedApis holds that key.
            return new InvalidApiKey();
        }
    }

    private static class InvalidApiKey extends ApiKey
    {
        public InvalidApiKey()
        {
            super("INVALID-CACHE-ENTRY", "INVALID-CACHE-ENTRY");
        }
    }

    public void addEventListener(PolicyCacheEventListener policyCacheEventListener)
    {
        listeners.add(policyCacheEventListener);
    }
}
