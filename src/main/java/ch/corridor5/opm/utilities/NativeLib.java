/*
 * Loads the native library once, when the class is initialised. The shared isLibError flag is set
 * when that load fails or when a recrypt call made through recryptPrep throws.
 */
package ch.corridor5.opm.utilities;

public class NativeLib {
	public static boolean isLibError = true;

	static {
		try {
			System.loadLibrary( "OutdoorAtlas");
			isLibError = false;
		} catch (Throwable e) {
			isLibError = true;
		}
	}

	/**
	 * Any Throwable from the native call is swallowed and only sets isLibError. Callers must check
	 * that flag to learn that the byte array was not processed.
	 */
	public void recryptPrep(byte[] arrayKey, int len, byte[] byteArray) {
		try {
			recrypt( arrayKey, len, byteArray);
		} catch (Throwable e) {
			isLibError = true;
		}
	}

	public native void recrypt(byte[] arrayKey, int len, byte[] byteArray);
}
