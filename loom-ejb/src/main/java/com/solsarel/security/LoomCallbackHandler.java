/*
 * Answers JAAS login callbacks with the fixed user name and password given at construction. Any
 * callback other than name or password stops the handling with an UnsupportedCallbackException.
 */
package com.solsarel.security;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Callback handler to use with JAAS LoginContext.
 *
 */
public class LoomCallbackHandler implements CallbackHandler {
    /** Logger */
    private Log logger = LogFactory.getLog(getClass());
    
    private String userName;
    private char[] password;

    public LoomCallbackHandler(String userNameGot, String passwordGot){
        userName = userNameGot;
        // Stored as char[] because PasswordCallback takes one; a null password throws
        // NullPointerException here.
        password = passwordGot.toCharArray();
    }
    
    @Override
    public void handle(Callback[] callbacks)
      throws IOException, UnsupportedCallbackException {
        logger.warn("Login callback handler is running.");

        // Callbacks are filled in array order, so an unrecognized one throws only after the
        // earlier entries have already been set.
        for (int i = 0; i < callbacks.length; i++) {
            if (callbacks[i] instanceof NameCallback) {
                NameCallback nc = (NameCallback)callbacks[i];
                nc.setName(userName);
            } else if (callbacks[i] instanceof PasswordCallback) {
                PasswordCallback pc = (PasswordCallback)callbacks[i];
                pc.setPassword(password);
            } else {
                throw new UnsupportedCallbackException
                  (callbacks[i], "Unrecognized callback");
            }
        }
    }
}
