/*
 * Password-based AES-GCM encryption and PBKDF2 hashing. createKey turns a password into a 32-byte
 * key by appending a fixed salt, interleaving the bytes and hashing each half with MD5. Both
 * cipher methods derive their key this way, and the random 12-byte IV is stored in front of the
 * ciphertext, so the same password decrypts what was encrypted. The listed crypto exceptions are
 * printed and end in a null result.
 */
package dravaria.android.aMobis.util;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.crypto.PBEParametersGenerator;
import org.spongycastle.crypto.digests.SHA1Digest;
import org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.spongycastle.crypto.params.KeyParameter;

public class Crypto {
		
    /**
     * A null password or any other failure is caught and printed, and the method returns null.
     */
    private static byte[] createKey(String password) {
    	try {
            // concat password and salt
            byte[] password_array = password.getBytes("UTF-8");
            byte[] salt_array = ("salt1t").getBytes("UTF-8");
            
            byte[] rgb_array = new byte[password_array.length + salt_array.length];
            System.arraycopy(password_array, 0, rgb_array, 0, password_array.length);
            System.arraycopy(salt_array, 0, rgb_array, password_array.length, salt_array.length);
    	
            // interleave bytes from the front and the end
            byte[] mix_array = new byte[rgb_array.length];
            System.arraycopy(rgb_array, 0, mix_array, 0, rgb_array.length);
            
            // Interleaves from both ends: for 8 bytes the order becomes indices 0,7,1,6,2,5,3,4,
            // and for 7 bytes it becomes 0,6,1,5,2,4,3. The inner check keeps odd lengths from
            // writing past the end.
            int rgbLastPos = mix_array.length -1;
            int rgbArrayCount = 0, posFront = 0, posEnd = rgbLastPos;
            while ((posFront < rgb_array.length ) && (posFront <= posEnd) && (rgbArrayCount < mix_array.length)) {
            	mix_array[rgbArrayCount] = rgb_array[posFront];
                rgbArrayCount++;

                if (rgbArrayCount < mix_array.length) {
                    mix_array[rgbArrayCount] = rgb_array[posEnd];  
                    rgbArrayCount++;
                }
                posFront++;
                posEnd--;
            }
            
            // build two halves and an md5 sum of each; combined they form the key
            int keylen = (int) Math.ceil((double) mix_array.length / 2);
            byte[] ar1 = new byte[keylen];
            byte[] ar2 = new byte[keylen];
            
            System.arraycopy(mix_array, 0, ar1, 0, keylen);
            System.arraycopy(mix_array, mix_array.length - keylen, ar2, 0, keylen);
            
            byte[] hash1 = new MD5(ar1).doFinal();
            byte[] hash2 = new MD5(ar2).doFinal();
        	
            // hash1 is copied from offset 0 and the first 16 bytes of hash2 fill offsets 16 to 31,
            // so AES runs with a 256-bit key.
            byte[] relKey = new byte[32];
            System.arraycopy(hash1, 0, relKey, 0, hash1.length);
            System.arraycopy(hash2, 0, relKey, 16, 16);
        	
            return relKey;
    		
    	}
    	catch (Exception exc) {
    		System.out.println("Error on generating key!");
    		exc.printStackTrace();
    	}
    	
    	return null;
    }
     
    /*
     * this method encrypts the databuffer in param bytes.
     */
    public static byte[] performAESEncrypt(String password, byte[] bytes) {
       try {
    	   Cipher aes = Cipher.getInstance("AES/GCM/NoPadding"); 
           
    	   byte[] createKey = createKey(password);
    	   
    	   SecretKeySpec skeySpec = new SecretKeySpec(createKey, "AES/GCM/NoPadding");
    	   
    	   // Each call draws a fresh random 12-byte IV, so encrypting the same data twice gives
    	   // different output.
    	   byte[] iv = new byte[12];
    	   new SecureRandom().nextBytes(iv);
    	   aes.init(Cipher.ENCRYPT_MODE, skeySpec, new GCMParameterSpec(128, iv));
           // getOutputSize includes the 16-byte GCM tag: 100 plain bytes give 12 + 116 = 128
           // output bytes, with the IV first.
           byte[] bOut = new byte[iv.length + aes.getOutputSize(bytes.length)];
           System.arraycopy(iv, 0, bOut, 0, iv.length);
           aes.doFinal(bytes, 0, bytes.length, bOut, iv.length);
           return bOut;        
           
       } catch (NoSuchAlgorithmException e) {
           e.printStackTrace();
       } catch (NoSuchPaddingException e) {
           e.printStackTrace();
       } catch (InvalidKeyException e) {
           e.printStackTrace();
       } catch (IllegalBlockSizeException e) {
           e.printStackTrace();
       } catch (BadPaddingException e) {
           e.printStackTrace();
       } catch (ShortBufferException e) {
           e.printStackTrace();
       } catch (InvalidAlgorithmParameterException e) {
           e.printStackTrace();
       }
       return null;
    }
    
    public static byte[] performAESDecrypt(String password, byte[]   encryptedBytes) {
       try {
    	   Cipher aes = Cipher.getInstance("AES/GCM/NoPadding"); 
           
    	   byte[] createKey = createKey(password);
    	   
    	   SecretKeySpec skeySpec = new SecretKeySpec(createKey, "AES/GCM/NoPadding");
    	   
    	   // The IV is read from the first 12 bytes, the layout performAESEncrypt writes; the rest
    	   // is ciphertext plus tag.
    	   aes.init(Cipher.DECRYPT_MODE, skeySpec, new GCMParameterSpec(128, encryptedBytes, 0, 12));
    	   
           // The size excludes the tag: a 128-byte input leaves 116 bytes after the IV, which give
           // 100 plain bytes.
           byte[] bOut = new byte[aes.getOutputSize(encryptedBytes.length - 12)];
           // A wrong password or altered data fails the tag check with a BadPaddingException
           // subclass, which is caught below, so null is returned.
           aes.doFinal(encryptedBytes, 12, encryptedBytes.length - 12, bOut);
           
           return bOut;
           
       } catch (NoSuchAlgorithmException e) {
           e.printStackTrace();
       } catch (NoSuchPaddingException e) {
           e.printStackTrace();
       } catch (InvalidKeyException e) {
           e.printStackTrace();
       } catch (IllegalBlockSizeException e) {
           e.printStackTrace();
       } catch (ShortBufferException e) {
           e.printStackTrace();
       } catch (BadPaddingException e) {
           e.printStackTrace();
       } catch (InvalidAlgorithmParameterException e) {
           e.printStackTrace();
       }
       return null;
    }
    
  	public static String HashStringPBKDF2(String clearTextText) {
  		// Default overload: a new 64-byte salt array and 1000 iterations.
  		return HashStringPBKDF2(clearTextText, new byte[64], 1000);
  	}
  	
  	public static String HashStringPBKDF2(String clearTextText, byte[] aSalt) {
  	  return HashStringPBKDF2(clearTextText, aSalt, 1000);  
  	}
  	
  	/**
  	   * Implementation of PBKDF2 (RFC2898).
  	   *
  	   * @param clearTextText the clear text input
  	   * @param salting the salt for hashing
  	   * @param iterations  the number of desired iterations (higher means more secure)
  	   * @return the PBKDF2 hash of the given password
  	   */
  	public static String HashStringPBKDF2(String clearTextText, byte[] salting, int iterations) {
  			if (clearTextText == null) {
  				return null;
  			}
  			
	  		char[] chars = clearTextText.toCharArray();
	  		PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator (new SHA1Digest());
	  		generator.init(PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(chars), salting, iterations);
	  		// The key size is in bits, so 1024 yields 128 bytes of PBKDF2-HMAC-SHA1 output,
	  		// returned as hex text.
	  		KeyParameter res = (KeyParameter)generator.generateDerivedMacParameters(1024);
	  		byte[] hash = res.getKey();
			return StringHelpers.ByteArrayToHexString(hash);
  	}  

}
