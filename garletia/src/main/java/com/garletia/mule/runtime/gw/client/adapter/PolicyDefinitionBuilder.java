/*
 * Turns a PolicyDefinitionDto received for an API into a PolicyDefinition model. The single public
 * method, from, builds the HTTP pointcuts, rescales the order and checks the template key. It then
 * assembles a configuration map from the DTO's entries plus entries derived from the endpoint
 * type, the policy id and, when given, the identity management settings. The private helpers each
 * fill one part and keep no state, so one instance can be reused for many DTOs.
 */
package com.garletia.mule.runtime.gw.client.adapter;

import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.policy.HttpResourcePointcut;
import com.garletia.mule.runtime.gw.api.policy.PolicyTemplateKey;
import com.garletia.mule.runtime.gw.client.dto.IdentityManagementDto;
import com.garletia.mule.runtime.gw.client.dto.PolicyDefinitionDto;
import com.garletia.mule.runtime.gw.client.dto.PolicyTemplateKeyDto;
import com.garletia.mule.runtime.gw.client.exception.IncompatibleApiException;
import com.garletia.mule.runtime.gw.model.PolicyConfiguration;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PolicyDefinitionBuilder {

    /**
     * These are keys the builder adds to the configuration map; a DTO entry with the same key is
     * replaced whenever the builder sets it.
     */
    private static final String IS_WSDL_ENDPOINT_PROPERTY = "isWsdlEndpoint";
    private static final String POLICY_ID_PROPERTY = "policyId";
    private static final String WSDL_ENDPOINT_TYPE = "wsdl";
    private static final String IDENTITY_MANAGEMENT_PREFIX = "identityManagement";
    private static final String IDENTITY_MANAGEMENT_TOKEN_URL = IDENTITY_MANAGEMENT_PREFIX + "TokenUrl";
    private static final String IDENTITY_MANAGEMENT_CLIENT_ID = IDENTITY_MANAGEMENT_PREFIX + "ClientId";
    private static final String IDENTITY_MANAGEMENT_CLIENT_SECRET = IDENTITY_MANAGEMENT_PREFIX + "ClientSecret";

    public PolicyDefinition from(ApiKey apiKey, PolicyDefinitionDto policyDefinitionDto, String endpointType, IdentityManagementDto identityManagement) {
        List<HttpResourcePointcut> resourcePointcuts = new ArrayList<>();
        // A missing pointcut list yields an empty one; otherwise each entry becomes one pointcut
        // built from its URI-template regex and method regex.
        if (policyDefinitionDto.getPointcutData() != null)
            policyDefinitionDto.getPointcutData().forEach(pointcutData -> resourcePointcuts.add(new HttpResourcePointcut(pointcutData.getUriTemplateRegex(), pointcutData.getMethodRegex())));
        int order = resolvePoliciesWithNoOrder(policyDefinitionDto.getOrder());
        // A null group id, asset id or version rejects the whole DTO, before any configuration is
        // built.
        if (!isAValidPolicyTemplateKey(policyDefinitionDto.getPolicyTemplateKey())) {
            throw new IncompatibleApiException("The API is not Mule 4 compatible.");
        }
        PolicyTemplateKey templateKey = new PolicyTemplateKey(policyDefinitionDto.getPolicyTemplateKey().getGroupId(), policyDefinitionDto.getPolicyTemplateKey().getAssetId(), policyDefinitionDto.getPolicyTemplateKey().getVersion());
        // The DTO's entries are copied into a new map, so the keys added below leave the DTO's own
        // map untouched.
        Map<String, Object> configuration = new HashMap<>(policyDefinitionDto.getConfiguration());
        configuration.put(IS_WSDL_ENDPOINT_PROPERTY, isWsdlEndpointType(endpointType));
        configuration.put(POLICY_ID_PROPERTY, policyDefinitionDto.getId());
        PolicyConfiguration policyConfiguration = new PolicyConfiguration(configuration);
        setIdentityManagement(configuration, identityManagement);
        return new PolicyDefinition(policyDefinitionDto.getId(), policyDefinitionDto.getVersion(), templateKey, apiKey, resourcePointcuts, order, policyConfiguration);
    }

    /**
     * Spreads the DTO order into odd, widely spaced values: 0 becomes 1 and 3 becomes 31, and -3
     * also becomes 31 because the sign is dropped.
     */
    private int resolvePoliciesWithNoOrder(int order) {
        return Math.abs(order) * 10 + 1;
    }

    /**
     * Gives true for "wsdl" in any letter case; null or any other type gives false.
     */
    private boolean isWsdlEndpointType(String endpointType) {
        return WSDL_ENDPOINT_TYPE.equalsIgnoreCase(endpointType);
    }

    /**
     * With no identity management, nothing is added; otherwise the token URL is set even when the
     * settings carry no client credentials.
     */
    private void setIdentityManagement(Map<String, Object> configuration, IdentityManagementDto identityManagement) {
        if(identityManagement != null) {
            configuration.put(IDENTITY_MANAGEMENT_TOKEN_URL, identityManagement.getTokenUrl());
            setIdentityManagementClient(configuration, identityManagement);
        }

    }

    private void setIdentityManagementClient(Map<String, Object> configuration, IdentityManagementDto identityManagement) {
        if(identityManagement.hasClient()) {
            configuration.put(IDENTITY_MANAGEMENT_CLIENT_ID, identityManagement.getClientId());
            configuration.put(IDENTITY_MANAGEMENT_CLIENT_SECRET, identityManagement.getClientSecret());
        }
    }

    private boolean isAValidPolicyTemplateKey(PolicyTemplateKeyDto policyTemplateKey) {
        return policyTemplateKey.getGroupId() != null && policyTemplateKey.getAssetId() != null && policyTemplateKey.getVersion() != null;
    }

}
