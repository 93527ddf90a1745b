package org.picketbox.datasource.security;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * <p>The datasource login module of PicketBox with its secret codec opened to the product: values written
 * as <code>$enc$&lt;code&gt;</code> in the settings (see com.solsarel.security.EncryptionHelper) and in the
 * datasource definitions are the code of PicketBox's SecureIdentityLoginModule.</p>
 */
public class TimSecureIdentityLoginModule extends SecureIdentityLoginModule {

	public static final String ENCODED_PREFIX = "$enc$";

	/**
	 * @param strSecretGot
	 * @return the secret encoded, with the prefix $enc$
	 */
	public static String encodeString(String strSecretGot) {
		// null maps to null in both directions. Only decodeString reverses encodeString.
		if (strSecretGot == null) {
			return null;
		}
		return ENCODED_PREFIX + (String) invoke("encode", strSecretGot);
	}

	/**
	 * @param strEncodedGot the code, with or without the prefix $enc$
	 * @return the secret
	 */
	public static String decodeString(String strEncodedGot) {
		if (strEncodedGot == null) {
			return null;
		}
		// The prefix is optional here, so both prefixed setting values and bare codes decode.
		String strCode = strEncodedGot.startsWith(ENCODED_PREFIX) ? strEncodedGot.substring(ENCODED_PREFIX.length()) : strEncodedGot;
		return new String((char[]) invoke("decode", strCode));
	}

	private static Object invoke(String strMethodGot, String strArgumentGot) {
		try {
			// encode and decode are private static methods of the superclass that take one String.
			// They are reached by reflection and called with a null target.
			Method method = SecureIdentityLoginModule.class.getDeclaredMethod(strMethodGot, String.class);
			method.setAccessible(true);
			return method.invoke(null, strArgumentGot);
		} catch (InvocationTargetException e) {
			// A failure inside encode or decode becomes an IllegalArgumentException carrying its
			// own cause. A missing or inaccessible method becomes an IllegalStateException.
			throw new IllegalArgumentException("cannot " + strMethodGot + " the secret", e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
