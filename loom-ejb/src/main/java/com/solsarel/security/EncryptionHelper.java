/*
 * Returns a secret as plain text: a value starting with $enc$ is decoded through PicketBox's
 * TimSecureIdentityLoginModule, any other value is returned unchanged, and null stays null.
 */
package com.solsarel.security;

import org.picketbox.datasource.security.TimSecureIdentityLoginModule;

public final class EncryptionHelper {
    public static String ENCODED_PREFIX = "$enc$";

    public static String decode(String secret) {
        String res = null;

        if (secret != null) {
            if (secret.startsWith(ENCODED_PREFIX)) {
                try {
                    // Probes for the PicketBox class first; if it cannot be loaded, an encoded
                    // secret fails with a RuntimeException.
                    Class.forName("org.picketbox.datasource.security.TimSecureIdentityLoginModule");

                    res = TimSecureIdentityLoginModule.decodeString(secret);
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException("Decryption Module not active but encrypted secret was used !!!");
                }
            } else {
                res = secret;
            }
        }

        return res;
    }
}
