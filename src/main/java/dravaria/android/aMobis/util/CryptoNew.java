/*
 * AES-GCM encryption with password-derived keys, plus PBKDF2 hashing. createKey turns the password
 * into a 32-byte key by appending a fixed salt, interleaving the bytes from both ends and
 * MD5-hashing the two halves. performAESEncrypt puts a fresh 12-byte IV from generateIV in front
 * of the ciphertext and tag, and performAESDecrypt splits that layout again using the same derived
 * key. The listed crypto exceptions are printed and turned into null, while other runtime
 * exceptions reach the caller.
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
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.crypto.PBEParametersGenerator;
import org.spongycastle.crypto.digests.SHA1Digest;
import org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.spongycastle.crypto.params.KeyParameter;

public class CryptoNew {

    /**
     * Any failure, such as a null password, is printed and yields null, which then makes the
     * SecretKeySpec constructor throw in the caller.
     */
    private static byte[] createKey(String password) {
        try {
            // Umwandlung des Passworts und des Salts in byte-Arrays
            byte[] password_array = password.getBytes("UTF-8");
            byte[] salt_array = ("salt1t").getBytes("UTF-8");

            // Zusammenfügen des Passworts und des Salts
            byte[] rgb_array = new byte[password_array.length + salt_array.length];
            System.arraycopy(password_array, 0, rgb_array, 0, password_array.length);
            System.arraycopy(salt_array, 0, rgb_array, password_array.length, salt_array.length);

            // Mischen des kombinierten Arrays
            byte[] mix_array = new byte[rgb_array.length];
            System.arraycopy(rgb_array, 0, mix_array, 0, rgb_array.length);

            // For a 6-byte array the order becomes indices 0,5,1,4,2,3; on odd lengths the inner
            // check stops a second write of the middle byte past the end.
            int start = 0;
            int end = mix_array.length - 1;
            int index = 0;

            while (start < rgb_array.length && start <= end && index < mix_array.length) {
                mix_array[index] = rgb_array[start];
                index++;
                if (index < mix_array.length) {
                    mix_array[index] = rgb_array[end];
                    index++;
                }
                start++;
                end--;
            }

            // Teilung des gemischten Arrays in zwei Hälften und Berechnung von Hashes für beide Teile
            int keylen = (int) Math.ceil(mix_array.length / 2.0);
            byte[] ar1 = new byte[keylen];
            byte[] ar2 = new byte[keylen];

            System.arraycopy(mix_array, 0, ar1, 0, keylen);
            System.arraycopy(mix_array, mix_array.length - keylen, ar2, 0, keylen);

            byte[] hash1 = new MD5(ar1).doFinal();
            byte[] hash2 = new MD5(ar2).doFinal();

            // Erstellung des endgültigen Schlüssels durch das Kombinieren der beiden Hashes
            byte[] relKey = new byte[32];
            System.arraycopy(hash1, 0, relKey, 0, hash1.length);
            System.arraycopy(hash2, 0, relKey, 16, 16);

            return relKey;
        } catch (Exception exc) {
            System.out.println("Error on generating key!");
            exc.printStackTrace();
            return null;
        }
    }
    /**
     * A fresh random IV on each call keeps repeated encryptions of the same data under one key
     * from producing the same output.
     */
    private static byte[] generateIV() {
        SecureRandom random = new SecureRandom();
        byte[] iv = new byte[12]; // 12 Bytes für GCM
        random.nextBytes(iv);
        return iv;
    }

    /*
     * this method encrypts the databuffer in param bytes.
     */
    public static byte[] performAESEncrypt(String password, byte[] bytes) {
        try {
            byte[] createIVGCM = generateIV();
            byte[] createKey = createKey(password);

            SecretKeySpec secretKey = new SecretKeySpec(createKey, "AES");

            Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec spec = new GCMParameterSpec(128, createIVGCM);  // 128-bit Authentifizierungs-Tag
            aes.init(Cipher.ENCRYPT_MODE, secretKey, spec);

            // doFinal appends the 16-byte tag to the ciphertext, so 100 plain bytes give 116 bytes
            // here and 128 in the combined array.
            byte[] cipherText = aes.doFinal(bytes);
            // Kombinieren Sie den IV und den verschlüsselten Text
            byte[] encrypted = new byte[createIVGCM.length + cipherText.length];
            System.arraycopy(createIVGCM, 0, encrypted, 0, createIVGCM.length);
            System.arraycopy(cipherText, 0, encrypted, createIVGCM.length, cipherText.length);
            return encrypted;

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException |
                 IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] performAESDecrypt(String password, byte[] encryptedBytes) {
        try {
            // Extrahieren Sie den IV und den verschlüsselten Text
            byte[] iv = new byte[12]; // GCM verwendet ein 12-Byte IV
            // The first 12 bytes are the IV that performAESEncrypt wrote; an input shorter than
            // that makes the copy throw an exception outside the caught types.
            System.arraycopy(encryptedBytes, 0, iv, 0, iv.length);

            byte[] createKey = createKey(password);
            SecretKeySpec secretKey = new SecretKeySpec(createKey, "AES");

            Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec spec = new GCMParameterSpec(128, iv);  // 128-bit Authentifizierungs-Tag
            aes.init(Cipher.DECRYPT_MODE, secretKey, spec);

            // A wrong password or changed data fails the tag check with a BadPaddingException
            // subclass, which is caught below, so null is returned.
            byte[] bOut = aes.doFinal(encryptedBytes, iv.length, encryptedBytes.length - iv.length);
            return bOut;

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException |
                 IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return null;
    }


    public static String HashStringPBKDF2(String clearTextText) {
        // Default overload: a new 12-byte salt array and 1000 iterations.
        return HashStringPBKDF2(clearTextText, new byte[12], 1000);
    }

    public static String HashStringPBKDF2(String clearTextText, byte[] aSalt) {
        return HashStringPBKDF2(clearTextText, aSalt, 1000);
    }

    /**
     * Implementation of PBKDF2 (RFC2898).
     *
     * @param clearTextText The clear text intput
     * @param salting       The salt for hashing
     * @param iterations    the number of desired iterations (higher means more secure)
     * @return the PBKDF2 hash of the given password
     */
    public static String HashStringPBKDF2(String clearTextText, byte[] salting, int iterations) {
        if (clearTextText == null) {
            return null;  // Null-Eingabe direkt behandeln
        }

        char[] chars = clearTextText.toCharArray();
        PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new SHA1Digest());
        generator.init(PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(chars), salting, iterations);
        // 1024 is a size in bits, giving 128 bytes of PBKDF2-HMAC-SHA1 output that is returned as
        // hex text.
        KeyParameter res = (KeyParameter) generator.generateDerivedMacParameters(1024);
        byte[] hash = res.getKey();
        return StringHelpers.ByteArrayToHexString(hash);
    }


}
