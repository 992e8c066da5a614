package com.garletia.module.policies;

import com.garletia.module.autodiscovery.utils.ApiKey;

/**
 * Told when an application that declares an API has been deployed.
 */
public interface ApiDeploymentListener
{
    void onApiDeployment(ApiKey apiKey);
}
