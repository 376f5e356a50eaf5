package dravaria.android.aMobis.io;

/**
 * Base64 coding of pictures, signatures and icons stored as text values.
 */
public class Base64Coder {

	public static char[] encode(byte[] in) {
		return java.util.Base64.getEncoder().encodeToString(in).toCharArray();
	}

	/** Throws IllegalArgumentException when s is not Base64 text. */
	public static byte[] decode(String s) {
		return java.util.Base64.getDecoder().decode(s);
	}
}
