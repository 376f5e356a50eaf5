/*
 * Runs one side of a Diffie-Hellman exchange and then uses the agreed secret for symmetric
 * encryption. Calls must come in this order: generateKeyPair builds the key pair and a
 * KeyAgreement holding the private key, getPublicKey returns the X.509 encoding to send to the
 * peer, generateSecret turns the peer's encoded key into aliceSharedSecret, initCipher takes an
 * AES key and IV from that secret into myCipher, and performCrypto runs data through myCipher. The
 * steps pass state only through fields. Caught JCA exceptions are only logged, so a failed step
 * shows up later as a null field or a null result.
 */
package dravaria.android.pushClient;

import dravaria.android.aMobis.dualClient.ApplicationLog.LogLevelInternal;
import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.StringHelpers;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DHHandler {
    public static final String TAG = "mobis_" + DHHandler.class.getSimpleName();

    /**
     * The hex literal has 192 digits, so the modulus is 768 bits and the agreed secret is at most
     * 96 bytes, which covers the 40 bytes initCipher reads.
     */
    BigInteger aliceG = new BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234" +
                    "C4C6628B80DC1CD129024E088A67CC74" +
                    "020BBEA63B139B22514A08798E3404DD" +
                    "EF9519B3CD3A431B302B0A6DF25F1437" +
                    "4FE1356D6D51C245E485B576625E7EC6" +
                    "F44C42E9A63A3620FFFFFFFFFFFFFFFF", 16);
    BigInteger aliceP = new BigInteger(
            "7FFFFFFFFFFFFFFFE487ED5110B4611A62633145C06E0E68948127044533E63A0105DF531D89CD9128A5043CC71A026EF7CA8CD9E69D218D98158536F92F8A1BA7F09AB6B6A8E122F242DABB312F3F637A262174D31D1B107FFFFFFFFFFFFFFF", 16);
    BigInteger aliceF = new BigInteger("2", 16);
    byte[] alice;
    /**
     * Null until generateSecret succeeds, and set back to null at the start of each generateSecret
     * call; initCipher reads its first 40 bytes.
     */
    byte[] aliceSharedSecret;
    int aliceLength;
    KeyPair keypair;
    /**
     * generateKeyPair initialises it with the private key. generateSecret resets it to that state
     * after producing a secret, so it can agree again with another peer key.
     */
    KeyAgreement keyAgreement;
    SecretKey aliceKey;
    AlgorithmParameters params;
    /**
     * Shared by initCipher and performCrypto; each initCipher call replaces it.
     */
    Cipher myCipher;

    int keyLength;

    public DHHandler(int keyLength){
    	this.keyLength = keyLength;
    }
    
    public void generateKeyPair() {
        try {
        	KeyPairGenerator aliceKpairGen = KeyPairGenerator.getInstance("DH");
            // aliceG is passed as the modulus and aliceF as the generator. The peer must use the
            // same pair or generateSecret rejects its key.
            aliceKpairGen.initialize(new DHParameterSpec(aliceG, aliceF));
            // If an exception is caught here, keypair and keyAgreement keep their earlier values
            // (null on a first call), and later calls fail with NullPointerException.
            keypair = aliceKpairGen.generateKeyPair();
            keyAgreement = KeyAgreement.getInstance("DH");
            keyAgreement.init(keypair.getPrivate());
        } catch (NoSuchAlgorithmException e) {
            Controller.logMessageInternal(LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
        } catch (InvalidAlgorithmParameterException e) {
            Controller.logMessageInternal(LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
        } catch (InvalidKeyException e) {
        	Controller.logMessageInternal(LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
		} 
    }

    public byte[] getPublicKey() {
        // Throws NullPointerException unless generateKeyPair has succeeded; getEncoded gives the
        // X.509 form that generateSecret parses.
        alice = keypair.getPublic().getEncoded();
        return alice;
    }

    /**
     * bobKey must be an X.509-encoded DH public key on the same parameters. doPhase with true
     * finishes a two-party agreement. On a caught failure only a log entry is written and
     * aliceSharedSecret is left null.
     */
    public void generateSecret(byte[] bobKey) {
        // Cleared first so a failed agreement cannot leave an earlier secret in place for
        // initCipher.
        aliceSharedSecret = null;
        aliceLength = 0;
        try {
            KeyFactory aliceKeyFac = KeyFactory.getInstance("DH");
            X509EncodedKeySpec x509Spec = new X509EncodedKeySpec(bobKey);
            PublicKey bobPubKey = aliceKeyFac.generatePublic(x509Spec);
            keyAgreement.doPhase(bobPubKey, true);
            aliceSharedSecret = keyAgreement.generateSecret();
            aliceLength = aliceSharedSecret.length;
        } catch (NoSuchAlgorithmException e) {
            Controller.logMessageInternal(LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
        } catch (InvalidKeySpecException e) {
            Controller.logMessageInternal(LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
		} catch (InvalidKeyException e) {
			Controller.logMessageInternal(LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
		} catch (IllegalStateException e) {
			Controller.logMessageInternal(LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
		}
    }

    public Cipher initCipher(String cipher, int encoding_decoding) {
        try {
            myCipher = Cipher.getInstance(cipher);
            // 24 key bytes select AES-192, and 16 bytes matches the AES block size that an IV must
            // have, so cipher must name an AES transformation that takes an IV, such as a CBC
            // mode.
            byte[] cryptoKey = new byte[24];
            byte[] iv = new byte[16];

            // The key is secret bytes 0–23 and the IV is bytes 24–39; for example, a 96-byte
            // secret leaves bytes 40–95 unread. A null secret, or one shorter than 40 bytes,
            // throws an uncaught NullPointerException or ArrayIndexOutOfBoundsException.
            System.arraycopy(aliceSharedSecret, 0, cryptoKey, 0, 24);
            System.arraycopy(aliceSharedSecret, 24, iv, 0, 16);
            IvParameterSpec params = new IvParameterSpec(iv);
            SecretKeySpec key = new SecretKeySpec(cryptoKey, "AES");
            // encoding_decoding is a Cipher mode constant such as Cipher.ENCRYPT_MODE or
            // Cipher.DECRYPT_MODE; both peers derive the same key and IV from the shared secret.
            myCipher.init(encoding_decoding, key, params);

            return myCipher;
        } catch (NoSuchAlgorithmException e) {
            Controller.logMessageInternal(LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
        } catch (NoSuchPaddingException e) {
            Controller.logMessageInternal(LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
		} catch (InvalidKeyException e) {
			Controller.logMessageInternal(LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
		} catch (IllegalStateException e) {
			Controller.logMessageInternal(LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
		} catch (InvalidAlgorithmParameterException e) {
			Controller.logMessageInternal(LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
		}
        return null;
    }

    /**
     * Uses the cipher from the last initCipher call and throws NullPointerException if there is
     * none or data is null. The returned array holds exactly the bytes doFinal wrote. Returns
     * null on the caught failures.
     */
    public byte[] performCrypto(byte[] data) {
    	byte[] ciphertext;
    	try {
			// getOutputSize is only an upper bound. Decrypting 32 bytes with PKCS5 padding sizes
			// the buffer at 32, but if the last block carries 12 pad bytes, doFinal writes 20.
			ciphertext = new byte[myCipher.getOutputSize(data.length)];
			// doFinal returns the cipher to its initialised state, so the next call reuses the
			// same key and IV.
			int written = myCipher.doFinal(data, 0, data.length, ciphertext, 0);
			return Arrays.copyOf(ciphertext, written);
		} catch (IllegalStateException e) {
			Controller.logMessageInternal(LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
		} catch (ShortBufferException e) {
			Controller.logMessageInternal(LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
		} catch (IllegalBlockSizeException e) {
			Controller.logMessageInternal(LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
		} catch (BadPaddingException e) {
			Controller.logMessageInternal(LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
		}
        
        return null;
    }

}
