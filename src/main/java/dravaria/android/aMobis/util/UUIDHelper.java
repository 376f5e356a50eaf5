/*
 * Converts UUIDs between three forms: the canonical dashed text, a 16-byte big-endian array, and a
 * dash-free "query" string. Conversions chain through each other; for example, the byte-array
 * query form goes bytes to UUID to text to stripped text. Most methods return null for null input
 * instead of throwing. IsEquals compares such strings without regard to letter case.
 */
package dravaria.android.aMobis.util;

import java.nio.ByteBuffer;
import java.util.UUID;

public class UUIDHelper {
	public static final String TAG = "mobis_UUIDHelper";

	public static UUID StringToUUID(String value) {
		if (value == null) {
			return null;
		} else {
			// UUID.fromString throws IllegalArgumentException for text that is not a dashed UUID.
			return UUID.fromString(value);
		}
	}

	public static byte[] UUIDToByteArray(UUID value) {
		return StringToByteArray(value.toString());
	}

	public static byte[] StringToByteArray(String value) {
		if (value == null) {
			return null;
		} else {
			UUID resultUUID = UUIDHelper.StringToUUID(value);
			// Packs the 128 bits as most significant long into bytes 0 to 7 and least significant
			// into bytes 8 to 15, big-endian by ByteBuffer default, the exact inverse of
			// ByteArrayToUUID.
			ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
			bb.putLong(resultUUID.getMostSignificantBits());
			bb.putLong(resultUUID.getLeastSignificantBits());

			return bb.array();
		}
	}

	public static UUID ByteArrayToUUID(byte[] value) {
		if (value == null) {
			return null;
		} else {
			// Absolute getLong reads bytes 0 to 7 and 8 to 15, so the array needs at least 16
			// bytes or an IndexOutOfBoundsException follows; any extra bytes are ignored.
			ByteBuffer bb = ByteBuffer.wrap(value);
			long high = bb.getLong(0);
			long low = bb.getLong(8);

			return new UUID(high, low);
		}
	}

	public static String ByteArrayToString(byte[] value) {
		UUID resultUUID = UUIDHelper.ByteArrayToUUID(value);
		return resultUUID.toString();
	}

	public static String ToQueryString(String value) {
		if (value == null) {
			return null;
		} else {
			return value.replace("-", "");
		}
	}

	public static String ToQueryString(UUID value) {
		if (value == null) {
			return null;
		} else {
			return ToQueryString(value.toString());
		}
	}

	public static String ToQueryString(byte[] value) {
		if (value == null) {
			return null;
		} else {
			return ToQueryString(ByteArrayToString(value));
		}
	}

	public static String ToUUIDString(String value) {
		// If - is not contained insert it
		if (value == null) {
			return null;
		}

		if (value.contains("-")) {
			return value;
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append(value);

			// Inserting from the highest offset down keeps the earlier offsets valid, so a
			// 32-digit string gets the 8-4-4-4-12 grouping; any input already holding a dash is
			// returned as is.
			sb.insert(20, "-");
			sb.insert(16, "-");
			sb.insert(12, "-");
			sb.insert(8, "-");

			return sb.toString();
		}

	}

	public static boolean IsEquals(String leftValue, String rightValue) {
		if (leftValue == null && rightValue == null) {
			return true;
		}

		if (leftValue == null || rightValue == null) {
			return false;
		}

		// Upper-casing both sides makes hex digits compare case-insensitively, but a dashed and an
		// undashed form of the same UUID still differ.
		String leftValueUpperCase = leftValue.toUpperCase();
		String rightValueUpperCase = rightValue.toUpperCase();
		return leftValueUpperCase.equals(rightValueUpperCase);
	}

}
