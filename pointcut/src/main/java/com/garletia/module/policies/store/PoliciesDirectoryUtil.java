package com.garletia.module.policies.store;

import java.io.File;

/**
 * The policies directory: the system property {@value #POLICIES_DIRECTORY}, by default the folder
 * "policies" in the launcher's working directory. It is created on first use.
 */
public class PoliciesDirectoryUtil
{
    public static final String POLICIES_DIRECTORY = "garletia.policies.dir";

    public File getDirectory()
    {
        String workingDirectory = System.getProperty("garletia.working.dir", new File(System.getProperty("java.io.tmpdir"), "garletia-apps").getPath());
        File directory = new File(System.getProperty(POLICIES_DIRECTORY, new File(workingDirectory, "policies").getPath()));
        if (!directory.isDirectory() && !directory.mkdirs())
        {
            throw new IllegalStateException("Cannot create the policies directory " + directory);
        }
        return directory;
    }
}
