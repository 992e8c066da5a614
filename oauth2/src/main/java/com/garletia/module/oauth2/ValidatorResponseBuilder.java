/*
 * Replaces the message payload with a hand-built JSON object describing the access token held in a
 * flow variable. It always has expires_in and scope, and it adds client_id and username only when
 * they are not blank.
 */
package com.garletia.module.oauth2;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.security.Authentication;
import org.mule.modules.oauth2.provider.Utils;
import org.mule.modules.oauth2.provider.token.AccessTokenStoreHolder;
import org.mule.modules.oauth2.provider.token.Token;
import org.springframework.security.core.userdetails.UserDetails;

public class ValidatorResponseBuilder implements MessageProcessor {

    public MuleEvent process(MuleEvent event) throws MuleException {
        // The holder must already be stored under this name, or the next line fails with a
        // NullPointerException.
        AccessTokenStoreHolder tokenHolder = event.getFlowVariable("mule.oauth2.access_token_store_holder");
        Token token = tokenHolder.getAccessToken();
        StringBuilder response = new StringBuilder();
        response.append("{\"expires_in\":");
        // The lifetime is written as whole seconds, so a two-minute token gives "expires_in":120
        // followed by a comma.
        response.append(token.getExpiresIn().toDuration().getStandardSeconds()).append(",");
        response.append("\"scope\":\"");
        response.append(Utils.stringifyScopes(token.getScopes())).append("\"");
        if (!StringUtils.isBlank(token.getClientId())) {
            response.append(", \"client_id\":\"");
            response.append(StringEscapeUtils.escapeJson(token.getClientId())).append("\"");
        }
        addUsername(tokenHolder, response);
        // With every field present the result looks like {"expires_in":120,"scope":"…",
        // "client_id":"abc","username":"bob"}.
        response.append("}");
        event.getMessage().setPayload(response.toString());
        return event;
    }
    /**
     * Appends a username only when an authentication exists, its principal is a UserDetails and
     * the name isn't blank. Otherwise the response is left unchanged.
     */
    private void addUsername(AccessTokenStoreHolder tokenHolder, StringBuilder response) {
        Authentication resourceOwnerAuthentication = tokenHolder.getResourceOwnerAuthentication();
        if ((resourceOwnerAuthentication != null) && (resourceOwnerAuthentication.getPrincipal() instanceof UserDetails)) {
            final String username = ((UserDetails) resourceOwnerAuthentication.getPrincipal()).getUsername();
            if (!StringUtils.isBlank(username)) {
                response.append(",\"username\":\"").append(StringEscapeUtils.escapeJson(username)).append("\"");
            }
        }
    }
}
