package dravaria.android.aMobis.util;

/**
 * Running state of an MD5 digest: the 128-bit chaining value, a count and the current 64-byte
 * block.
 */
class MD5State {

    public MD5State() {
		super();
		this.state = new int[4];
		// Standard MD5 initial chaining values.
		this.state[0] = 0x67452301; 
		this.state[1] = 0xefcdab89; 
		this.state[2] = 0x98badcfe; 
		this.state[3] = 0x10325476; 		
		//byte[64] is all zeroes by default
	}

	/* 128-bit state */
     int[] state;

     public MD5State(MD5State oldState) {
		// Allocates fresh arrays first, so the copy shares no array with oldState and both can
		// continue independently.
		this();
		for(int i=0; i<this.buffer.length; i++) this.buffer[i]  = oldState.buffer[i];
		for(int i=0; i<this.state.length; i++)  this.state[i]   = oldState.state[i];
		this.count = oldState.count;
		
	}
	/* 64-bit count of bytes processed */
     long count;

     /* buffer of 64-byte being processed */
     byte[] buffer = new byte[64];
}
