/*
 * Reads HTTP Basic credentials from a Mule event's Authorization header, and on a missing or
 * non-Basic header marks the reply as a 401 challenge before throwing. The challenge carries the
 * realm fixed at construction.
 */
package com.garletia.module.client.utils;

import org.apache.commons.codec.binary.Base64;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.security.Authentication;
import org.mule.api.security.UnauthorisedException;
import org.mule.api.security.UnsupportedAuthenticationSchemeException;
import org.mule.config.i18n.CoreMessages;
import org.mule.security.DefaultMuleAuthentication;
import org.mule.security.MuleCredentials;
import org.mule.transport.http.i18n.HttpMessages;

public class HttpBasicAuthenticationValidator {

    private final String realm;

    public HttpBasicAuthenticationValidator(String realm) {
        if (realm == null) {
            throw new IllegalArgumentException("Cannot create HttpBasicAuthenticationValidator: realm argument cannot be null");
        }

        this.realm = realm;
    }

    public Authentication extractCredentials(MuleEvent event) throws UnsupportedAuthenticationSchemeException,
            UnauthorisedException {
        // The outbound property wins; the inbound one is read only when no outbound header is set.
        String header = event.getMessage().getOutboundProperty("Authorization");
        if (header == null) {
            header = event.getMessage().getInboundProperty("Authorization");
        }
        if (header != null && header.startsWith("Basic ")) {
            // Index 6 is the length of the "Basic " prefix, so only the encoded token remains.
            String base64Token = header.substring(6);

            // Both the token bytes and the decoded string use the platform default charset.
            String token = new String(Base64.decodeBase64(base64Token.getBytes()));

            String username = "";
            String password = "";
            int delim = token.indexOf(":");

            // The split is at the first colon, so "u:p:q" gives user "u" and password "p:q"; with
            // no colon both stay empty rather than failing.
            if (delim != -1) {
                username = token.substring(0, delim);
                password = token.substring(delim + 1);
            }
            return new DefaultMuleAuthentication(new MuleCredentials(username, password.toCharArray()), event);
        } else if (header == null) {
            setUnauthenticated(event);
            throw new UnauthorisedException(CoreMessages.authDeniedOnEndpoint(event.getMessageSourceURI()));
        } else {
            setUnauthenticated(event);
            throw new UnsupportedAuthenticationSchemeException(HttpMessages.basicFilterCannotHandleHeader(header), event);
        }
    }

    public void setUnauthenticated(MuleEvent event) {
        // A realm of "mule" yields Basic realm="mule".
        String realmHeader = new StringBuilder().append("Basic realm=\"").append(realm).append("\"").toString();
        MuleMessage msg = event.getMessage();
        msg.setOutboundProperty("WWW-Authenticate", realmHeader);
        msg.setOutboundProperty("http.status", 401);
    }
}
