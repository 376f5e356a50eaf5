/*
 * Round-trips a 40-byte UserData snippet through CryptoNew's AES encrypt and decrypt. The test
 * expects two encryptions of the same input to differ, both to decrypt with the same password, and
 * a wrong password or a changed byte to give null.
 */
package dravaria.android.aMobis.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class CryptoNewTest {

	@Test
	public void encryptsWithARandomIvAndDecryptsOnlyWithTheSamePassword() {
		// The snippet is 40 bytes in UTF-8, so each encrypted result is expected to be 12 + 40 +
		// 16 = 68 bytes.
		byte[] plain = "<UserData><Login>anna</Login></UserData>".getBytes(StandardCharsets.UTF_8);
		byte[] first = CryptoNew.performAESEncrypt("key", plain);
		byte[] second = CryptoNew.performAESEncrypt("key", plain);

		// 12 bytes IV, the cipher text and a 16 byte GCM tag
		assertEquals(12 + plain.length + 16, first.length);
		assertFalse(Arrays.equals(first, second));
		assertArrayEquals(plain, CryptoNew.performAESDecrypt("key", first));
		assertArrayEquals(plain, CryptoNew.performAESDecrypt("key", second));

		assertNull(CryptoNew.performAESDecrypt("other", first));
		// Byte 20 lies past the 12-byte IV, inside the cipher text, so flipping one bit there must
		// make decryption fail its tag check.
		first[20] ^= 1;
		assertNull(CryptoNew.performAESDecrypt("key", first));
	}
}
