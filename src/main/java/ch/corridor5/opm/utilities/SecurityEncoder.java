/*
 * XORs the bytes of a text with a repeating password and writes the result as lowercase two-digit
 * hex. Also supplies random long nonces from one shared SecureRandom.
 */
package ch.corridor5.opm.utilities;

import java.security.SecureRandom;

public class SecurityEncoder {
	public final static String REQUEST_PASSWORD = "REQUEST_PASSWORD_PLACEHOLDER";

	private static final SecureRandom RANDOM = new SecureRandom();


	public static String encode(String clearText, String password) {
		StringBuffer buff = new StringBuffer();
		
		// Both strings are converted with the platform default charset, so the output depends on
		// that charset for non-ASCII text.
		byte[] data = clearText.getBytes();
		byte[] pass = password.getBytes();
		
		for (int i = 0; i < data.length; i++) {
			// The password repeats cyclically. An empty password makes the modulo throw
			// ArithmeticException. The & 0xff mask removes sign extension, so a byte of 0xF3
			// becomes 243 ("f3") and not a negative int.
			int xorValue = (data[i] ^ pass[(i % pass.length)]) & 0xff;

			String hexValue = Integer.toHexString(xorValue);

			// Pads single digits so each byte is always two characters: 5 becomes "05".
			if (hexValue.length() == 1) {
				buff.append('0');
			}
			buff.append(hexValue);
		}
		return buff.toString();
	}

	public static long generateNonce() {
		return RANDOM.nextLong();
	}
}
