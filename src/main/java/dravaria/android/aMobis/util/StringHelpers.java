package dravaria.android.aMobis.util;

import java.util.Vector;

public class StringHelpers {
	/**
	 * Ersetzt in source alle Vorkommen von String target durch String replacement
	 * 
	 * @param source
	 * @param target
	 * @param replacement
	 * @return
	 */
	public static String replace(String source, String target, String replacement) {
		// Neither source nor target may be null. Each match is replaced in a single left-to-right
		// pass.
		StringBuffer buffer = new StringBuffer();
		int index = source.indexOf(target);
		int lastIndex = 0;
		int lengthT = target.length();
		while (index != -1) {
			buffer.append(source.substring(lastIndex, index)).append(replacement);
			// The next search resumes after the whole match, so matches never overlap. For
			// example, replacing "aa" in "aaa" gives one replacement plus a trailing "a".
			lastIndex = index + lengthT;
			index = source.indexOf(target, lastIndex);
		}
		buffer.append(source.substring(lastIndex, source.length()));
		return buffer.toString();
	}

	/**
	 * Convert Unicode String to XML String
	 * 
	 * @param input
	 * @return
	 */
	public static String toXmlString(String input) {
		String output = input;
		// The ampersand must be escaped first. Otherwise the "&" inside entities added by the
		// later steps would be escaped again, and "<" would become "&amp;lt;".
		output = replace(output, "&", "&amp;");
		output = replace(output, "'", "&apos;");
		output = replace(output, "\"", "&quot;");
		output = replace(output, "<", "&lt;");
		output = replace(output, ">", "&gt;");
		return (output);
	}

	/**
	 * Liefert einen Vector mit den durch das Zeichen splitChar-getrennten
	 * Elementen
	 * 
	 * @param originalString
	 * @param splitChar
	 * @return
	 */
	public static Vector<String> splitString(String originalString, char splitChar) {
		String copyString = originalString;
		Vector<String> result = new Vector<String>();
		// Every separator closes an element, so adjacent or trailing separators give empty
		// strings. "a..b." yields ["a","","b",""], and an empty input yields [""].
		while (copyString.indexOf(splitChar) != -1) {
			String substring = copyString.substring(0, copyString.indexOf(splitChar));
			result.addElement(substring);
			copyString = copyString.substring(copyString.indexOf(splitChar) + 1);
		}
		result.addElement(copyString);
		return result;
	}

	/**
	 * Konvertiert die Exception mit inklusive Stack in einen String mit
	 * STACKTRACE
	 * 
	 * @param ex
	 * @return
	 */
	public static String StacktraceToString(Exception ex) {
		String stackTraceELe = "";
		try {
			if (ex != null) {
				StackTraceElement[] stackTraceEle = ex.getStackTrace();
				if (stackTraceEle != null) {
					for (int i = 0, l = stackTraceEle.length; i < l; i++) {
						// Every frame line ends with CRLF, including the last. A null exception
						// gives "".
						stackTraceELe += stackTraceEle[i].toString() + "\r\n";
					}
				}
			}
		} catch (Exception ex0) {
		}
		return stackTraceELe;
	}

	/**
	 * Streamed ein ByteArray in einen HexString
	 * 
	 * @param values
	 * @return
	 */
	public static String ByteArrayToHexString(byte[] values) {
		StringBuffer result = new StringBuffer();
		for (byte eachByte : values) {
			// The mask makes the byte unsigned (0..255), so -1 becomes 255 and prints as "ff"
			// rather than a sign-extended value.
			int value = eachByte & 0xff;
			// Values below 16 get a leading zero so each byte is exactly two digits: 0x0a gives
			// "0a".
			if (value < 0x10) {
				result.append("0");
			}
			result.append(Integer.toHexString(value));
		}
		return result.toString();
	}

	public static boolean IsNullOrEmpty(String stringValue) {
		if (stringValue == null) {
			return true;
		} else {
			if (stringValue.equals("")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Null and "" count as equal to each other.
	 */
	public static boolean Equals(String stringValue1, String stringValue2) {
		if ((IsNullOrEmpty(stringValue1) == true) && (IsNullOrEmpty(stringValue2) == false)) {
			return false;
		}

		if ((IsNullOrEmpty(stringValue1) == false) && (IsNullOrEmpty(stringValue2) == true)) {
			return false;
		}

		if ((IsNullOrEmpty(stringValue1) == true) && (IsNullOrEmpty(stringValue2) == true)) {
			return true;
		}

		return stringValue1.equals(stringValue2);
	}

	public static boolean EqualsIgnoreCase(String stringValue1, String stringValue2) {
		if ((IsNullOrEmpty(stringValue1) == true) && (IsNullOrEmpty(stringValue2) == false)) {
			return false;
		}

		if ((IsNullOrEmpty(stringValue1) == false) && (IsNullOrEmpty(stringValue2) == true)) {
			return false;
		}

		if ((IsNullOrEmpty(stringValue1) == true) && (IsNullOrEmpty(stringValue2) == true)) {
			return true;
		}

		return stringValue1.equalsIgnoreCase(stringValue2);
	}
}
