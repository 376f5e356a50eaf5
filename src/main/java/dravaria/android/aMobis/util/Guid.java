package dravaria.android.aMobis.util;

import dravaria.android.aMobis.dualClient.ApplicationLog;
import dravaria.android.aMobis.dualClient.Controller;

import java.util.Random;

/**
 * A 16-byte identifier stored as one int, two 16-bit values and eight single bytes, printable in
 * the N, D, B and P layouts.
 */
public class Guid {

	public final static String TAG = "mobis_Guid";

	private int data1;
	private int data2;
	private int data3;
	private byte data4_0;
	private byte data4_1;
	private byte data4_2;
	private byte data4_3;
	private byte data4_4;
	private byte data4_5;
	private byte data4_6;
	private byte data4_7;

	public Guid(byte[] b) {
		generate_Guid(b);
	}

	/**
	 * Create a new unique "Guid" structure
	 * 
	 * @param s
	 *            text-string, that might be incorporated into the generation of
	 *            the "Guid" structure
	 */
	public Guid(String s) {
		// Seeds a generator from the clock, then hashes the caller's text plus a random number and
		// a timestamp into 16 bytes with MD5.
		Random r = new Random();

		// To prevent duplicates, we include a huge random number that changes
		// each time this function is called.
		long startTime;
		long currentTime;
		startTime = System.currentTimeMillis();
		currentTime = System.currentTimeMillis();
		// Spins until the millisecond clock ticks, so the seed differs from startTime.
		if (startTime == currentTime) {
			while (startTime == currentTime) {
				currentTime = System.currentTimeMillis();
			}
		}
		r.setSeed(currentTime);

		s += Long.toString(r.nextLong());
		s += Long.toString(startTime);

		MD5 md5 = new MD5(s.getBytes());

		generate_Guid(md5.doFinal());
	}

	/**
	 * Populate the data structure elements of the "Guid" from a byte array
	 * 
	 * @param a
	 *            16-byte array to extract data from
	 */
	public void generate_Guid(byte[] a) {
		// Errors are logged, not thrown; on null or wrong-length input the fields keep their
		// previous values, which are zero on a new object.
		try {
			if (a == null)
				throw new Exception("b");
			if ((a.length) != 16)
				throw new Exception("Wrong length!");
			// Bytes 0-3 are read little-endian: bytes 01 02 03 04 give data1 = 0x04030201.
			data1 = (((a[3] & 0xFF) << 24) | ((a[2] & 0xFF) << 16)
					| ((a[1] & 0xFF) << 8) | (a[0] & 0xFF));
			// The short cast sign-extends into the int; printing masks each nibble, so only the
			// low 16 bits show.
			data2 = (short) (((a[5] & 0xFF) << 8) | (a[4] & 0xFF));
			data3 = (short) (((a[7] & 0xFF) << 8) | (a[6] & 0xFF));
			data4_0 = a[8];
			data4_1 = a[9];
			data4_2 = a[10];
			data4_3 = a[11];
			data4_4 = a[12];
			data4_5 = a[13];
			data4_6 = a[14];
			data4_7 = a[15];
		} catch (Exception ex) {
			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error,
					TAG, ex.toString(), StringHelpers.StacktraceToString(ex));

		}
	}

	/**
	 * Generate a string representation of the "Guid" data
	 * 
	 * @param format
	 *            type of formatting to apply to the string
	 * @return string representation of the "Guid" data
	 */
	public String ToString(String format) {
		if ((format == null) || (format.length() == 0))
			format = "D";
		boolean dash = true;
		int startpos = 0;
		int strSize = 0;

		try {
			if (format.length() != 1) {
				throw new Exception("Format_InvalidGuidFormatSpecification");
			}
		} catch (Exception ex) {
		}

		// Only the first character selects the layout.
		char formatChar = format.charAt(0);
		switch (formatChar) {
		case 'N':
		case 'n':
			// 32 hex digits.
			strSize = 32;
			dash = false;
			break;
		case 'D':
		case 'd':
			// 32 hex digits plus 4 dashes.
			strSize = 36;
			break;
		case 'b':
		case 'B':
			// 32 hex digits, 4 dashes and 2 braces.
			strSize = 38;
			break;
		default:
			try {
				throw new Exception("Format_InvalidGuidFormatSpecification");
			} catch (Exception ex) {
			}
			// unknown formats are written like 'P'
		case 'p':
		case 'P':
			// Unknown format characters fall through to here and get the parenthesised layout.
			strSize = 38;
			break;
		}
		int i = 0;
		char[] c = new char[strSize];
		if (formatChar == 'b' || formatChar == 'B') {
			c[i++] = '{';
			c[strSize - 1] = '}';
		} else if (strSize == 38) {
			c[i++] = '(';
			c[strSize - 1] = ')';
		}
		if (dash) {
			startpos = writeHexBytes(c, i, data1 >> 24, data1 >> 16);
			startpos = writeHexBytes(c, startpos, data1 >> 8, data1);
			c[startpos++] = '-';
			startpos = writeHexBytes(c, startpos, data2 >> 8, data2);
			c[startpos++] = '-';
			startpos = writeHexBytes(c, startpos, data3 >> 8, data3);
			c[startpos++] = '-';
			startpos = writeHexBytes(c, startpos, data4_0, data4_1);
			c[startpos++] = '-';
			startpos = writeHexBytes(c, startpos, data4_2, data4_3);
			startpos = writeHexBytes(c, startpos, data4_4, data4_5);
			startpos = writeHexBytes(c, startpos, data4_6, data4_7);
		} else {
			startpos = writeHexBytes(c, i, data1 >> 24, data1 >> 16);
			startpos = writeHexBytes(c, startpos, data1 >> 8, data1);
			startpos = writeHexBytes(c, startpos, data2 >> 8, data2);
			startpos = writeHexBytes(c, startpos, data3 >> 8, data3);
			startpos = writeHexBytes(c, startpos, data4_0, data4_1);
			startpos = writeHexBytes(c, startpos, data4_2, data4_3);
			startpos = writeHexBytes(c, startpos, data4_4, data4_5);
			startpos = writeHexBytes(c, startpos, data4_6, data4_7);
		}
		// Return as a string
		String string = new String(c, 0, strSize);
		return string;
	}

	/**
	 * Writes two bytes as four lowercase hex digits, high nibble first, and returns the next free
	 * position; only the low 8 bits of each int are used.
	 */
	private static int writeHexBytes(char[] c, int pos, int b1, int b2) {
		c[pos++] = toHexChar(b1 >> 4);
		c[pos++] = toHexChar(b1);
		c[pos++] = toHexChar(b2 >> 4);
		c[pos++] = toHexChar(b2);
		return pos;
	}

	private static char toHexChar(int i) {
		// Keeps one nibble, so 10 maps to 'a' and 15 to 'f'.
		i = i & 0x0F;
		if (i > 9) {
			i += 'a' - 10;
		} else {
			i += '0';
		}
		return (char) i;
	}

}
