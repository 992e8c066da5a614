/*
 * Answers login callbacks by filling a NameCallback with a user name and a PasswordCallback with a
 * password, both read from java.security Security properties; any other callback type stops
 * handling with UnsupportedCallbackException.
 */
package com.garletia.mule.runtime.gw.client.httpclient.krb5;

import java.security.Security;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class KerberosCallbackHandler implements CallbackHandler {

    @Override
    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            // Both properties are read again for each callback; the password property must be set
            // when a PasswordCallback arrives, because its value goes through toCharArray.
            String user = Security.getProperty("java.security.mule.gw.krb5.login.user");
            String password = Security.getProperty("java.security.mule.gw.krb5.login.password");
            if (callback instanceof NameCallback) {
                NameCallback nc = (NameCallback) callback;
                nc.setName(user);
            } else if (callback instanceof PasswordCallback) {
                PasswordCallback pc = (PasswordCallback) callback;
                pc.setPassword(password.toCharArray());
            } else {
                throw new UnsupportedCallbackException(callback, "Unknown Callback");
            }
        }
    }
}
