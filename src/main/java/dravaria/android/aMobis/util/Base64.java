package dravaria.android.aMobis.util;

/**
 * Base64 text for binary column data and blobs.
 */
public class Base64 {

	/** Encodes without line breaks. */
	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	/** Decodes Base64 text; line breaks in it are skipped. */
	public static byte[] decode(String s) {
		return java.util.Base64.getMimeDecoder().decode(s);
	}
}
