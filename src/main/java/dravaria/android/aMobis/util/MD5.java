/*
 * Computes an MD5 digest. The constructor streams the bytes into a 64-byte buffer in the state,
 * and transform folds each full block into the four state words. doFinal pads the message, reads
 * out the digest and then rolls the state back.
 */
package dravaria.android.aMobis.util;

/**
 * MD5 digest (RFC 1321) of the bytes given to the constructor, run on an MD5State.
 */
public class MD5 {

	private static final int[] SHIFT = { 7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21 };
	/**
	 * Entry i is floor(|sin(i+1)| × 2^32), and the cast through long keeps its low 32 bits as a
	 * signed int.
	 */
	private static final int[] K = new int[64];
	static {
		for (int i = 0; i < 64; i++)
			K[i] = (int) (long) Math.floor(Math.abs(Math.sin(i + 1)) * 4294967296.0);
	}

	private final MD5State state = new MD5State();

	public MD5(byte[] data) {
		update(data, data.length);
	}

	private void update(byte[] data, int length) {
		for (int i = 0; i < length; i++) {
			state.buffer[(int) (state.count & 63)] = data[i];
			state.count++;
			if ((state.count & 63) == 0)
				transform(state.buffer);
		}
	}

	/** Pads the message, processes the last block and returns the 16-byte digest. */
	public byte[] doFinal() {
		MD5State saved = new MD5State(state);
		long bits = state.count << 3;
		// The padding ends 8 bytes short of a block boundary: 10 bytes get 46 pad bytes plus 8
		// length bytes to reach 64, and 60 bytes get 60 plus 8 to reach 128.
		int padLength = (int) ((state.count & 63) < 56 ? 56 - (state.count & 63) : 120 - (state.count & 63));
		byte[] pad = new byte[padLength + 8];
		pad[0] = (byte) 0x80;
		for (int i = 0; i < 8; i++)
			pad[padLength + i] = (byte) (bits >>> (8 * i));
		update(pad, pad.length);
		byte[] digest = new byte[16];
		for (int i = 0; i < 16; i++)
			digest[i] = (byte) (state.state[i >> 2] >>> (8 * (i & 3)));
		// Restores the running state, so further calls give the same digest.
		System.arraycopy(saved.state, 0, state.state, 0, 4);
		System.arraycopy(saved.buffer, 0, state.buffer, 0, 64);
		state.count = saved.count;
		return digest;
	}

	private void transform(byte[] block) {
		int[] x = new int[16];
		for (int i = 0; i < 16; i++)
			x[i] = (block[i * 4] & 0xff) | (block[i * 4 + 1] & 0xff) << 8 | (block[i * 4 + 2] & 0xff) << 16 | (block[i * 4 + 3] & 0xff) << 24;
		int a = state.state[0], b = state.state[1], c = state.state[2], d = state.state[3];
		for (int i = 0; i < 64; i++) {
			int f, g;
			if (i < 16) { f = (b & c) | (~b & d); g = i; }
			else if (i < 32) { f = (d & b) | (~d & c); g = (5 * i + 1) & 15; }
			else if (i < 48) { f = b ^ c ^ d; g = (3 * i + 5) & 15; }
			else { f = c ^ (b | ~d); g = (7 * i) & 15; }
			int t = d;
			d = c;
			c = b;
			// The shift comes from row i/16 of SHIFT, column i mod 4, so step 17 uses SHIFT[5] =
			// 9.
			b = b + Integer.rotateLeft(a + f + K[i] + x[g], SHIFT[(i >> 4) * 4 + (i & 3)]);
			a = t;
		}
		state.state[0] += a;
		state.state[1] += b;
		state.state[2] += c;
		state.state[3] += d;
	}
}
