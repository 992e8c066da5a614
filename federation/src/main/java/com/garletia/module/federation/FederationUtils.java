/*
 * Pulls an access token out of an inbound Mule HTTP message, taking it from either the
 * access_token query parameter or an Authorization header. getAccessTokenFromMessage runs a fixed
 * sequence of checks, and each check turns a bad combination of sources into an
 * UnauthorizedException carrying a JSON error body and an HTTP status. When only the header is
 * usable, it hands off to extractCredentialsFromAuthorizationHeader to split that header.
 */
package com.garletia.module.federation;

import com.garletia.gateway.UnauthorizedException;

import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.mule.api.MuleMessage;
import org.mule.util.StringUtils;

public class FederationUtils {
  private static final Logger LOGGER = Logger.getLogger(FederationUtils.class);
  private static final String HTTP_AUTHORIZATION_SCHEME_BASIC = "Basic";
  private static final String HTTP_AUTHORIZATION_SCHEME_BEARER = "Bearer";
  private static final String ACCESS_TOKEN_PARAMETER = "access_token";

  public static String extractCredentialsFromAuthorizationHeader(String authorization, String scheme) {
    String[] tokens = StringUtils.splitAndTrim(authorization, " ");

    // The header must split on spaces into exactly two parts, and the first part must match the
    // scheme exactly; "Bearer abc" yields abc, while "Bearer a b" has three parts and returns
    // null.
    boolean validHeader = tokens != null && tokens.length == 2 && StringUtils.equals(tokens[0], scheme);

    if (!validHeader)
      return null;

    String token = tokens[1];

    if (HTTP_AUTHORIZATION_SCHEME_BEARER.equals(scheme)) {
      return token;
    } else if (HTTP_AUTHORIZATION_SCHEME_BASIC.equals(scheme)) {
      // Basic credentials are Base64-decoded into text using the platform default charset.
      return new String(Base64.decodeBase64(token.getBytes()));
    } else {
      LOGGER.warn("Unsupported authorization scheme: " + scheme);
      return null;
    }
  }

  public static boolean isBearer(String authorization) {
    // This is a substring test, so the word can appear anywhere in the header value, not only as
    // its first token.
    return authorization != null && authorization.contains(HTTP_AUTHORIZATION_SCHEME_BEARER);
  }

  public static String getAccessTokenFromMessage(MuleMessage muleMessage) throws UnauthorizedException {
    String parameterToken;
    Map<String, Object> queryParams = muleMessage.getInboundProperty("http.query.params");
    String authorization = muleMessage.getInboundProperty("Authorization");
    boolean isBearer = FederationUtils.isBearer(authorization);
    parameterToken = (String) queryParams.get(ACCESS_TOKEN_PARAMETER);

    if (authorization == null && parameterToken == null) {
      throw new UnauthorizedException(
          "{ \"error\": \"invalid_request\", \"description\": \"The required parameter access token is missing.\" }",
          400);
    }

    // The checks run in this order: a missing parameter and header gives 400, no Bearer header
    // with a blank parameter gives 401, and both sources present gives 400.
    if (!isBearer && StringUtils.isBlank(parameterToken)) {
      throw new UnauthorizedException(
          "{ \"error\": \"invalid_token\", \"description\": \"The access token provided is expired, revoked, malformed, or invalid.\" }",
          401);
    }

    if (StringUtils.isNotBlank(parameterToken) && isBearer) {
      throw new UnauthorizedException(
          "{ \"error\": \"invalid_request\", \"description\": \"The access token has been provided both, as a query param, and as an Authorization header.\" }",
          400);
    }

    if (StringUtils.isNotBlank(parameterToken)) {
      return parameterToken;
    } else {
      String headerToken = FederationUtils
          .extractCredentialsFromAuthorizationHeader(authorization, HTTP_AUTHORIZATION_SCHEME_BEARER);
      // Reached when the header contains Bearer but does not split into exactly the scheme and one
      // token.
      if (headerToken == null) {
        throw new UnauthorizedException("{ \"error\": \"invalid_token\", \"description\": \"The access token is invalid.\" }",
            401);
      }
      return headerToken;
    }
  }
}
