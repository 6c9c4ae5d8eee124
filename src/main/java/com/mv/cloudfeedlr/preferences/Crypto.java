/*
 * Turns a password and a string into hex ciphertext and back. encrypt hashes the password with MD5
 * into a 16-byte AES key, encrypts the string's bytes and hex-encodes them. decrypt hex-decodes
 * its input, decrypts with the same derived key and rebuilds a String. Both directions use the
 * platform default charset and the provider's default mode and padding for plain "AES", so a value
 * only round-trips with the same password and charset.
 */
package com.mv.cloudfeedlr.preferences;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {

    public static String encrypt(String password, String data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return toHex(aesEncrypt(deriveKey(password.getBytes()), data.getBytes()));
    }

    public static String toHex(byte[] buf) {
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2*buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }
    private static void appendHex(StringBuffer sb, byte b) {
        final String HEX = "0123456789ABCDEF";
        // Masking with 0x0f drops sign extension: byte 0xAF (-81) gives high nibble 0x0A and low
        // nibble 0x0F, appended as "AF".
        sb.append(HEX.charAt((b>>4)&0x0f)).append(HEX.charAt(b&0x0f));
    }

    public static byte[] fromHex(String hexString) {
        // Two characters make one byte, so an odd trailing character is ignored. "FF" parses to
        // 255, which byteValue narrows to -1, and a non-hex pair throws NumberFormatException.
        byte[] retval = new byte[hexString.length()/2];
        for (int i=0; i<retval.length; i++) {
            retval[i] = Integer.valueOf(hexString.substring(2*i, 2*i+2), 16).byteValue();
        }
        return retval;
    }

    private static byte[] aesEncrypt(byte[] password, byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec key = new SecretKeySpec(password, "AES");
        Cipher c = Cipher.getInstance("AES");
        c.init(Cipher.ENCRYPT_MODE, key);
        byte[] encVal = c.doFinal(data);
        return encVal;
    }

    public static String decrypt(String password, String data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] raw = aesDecrypt(deriveKey(password.getBytes()), Crypto.fromHex(data));
        return new String(raw);
    }

    private static byte[] deriveKey(byte[] password) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] keyBytes = digest.digest(password);
        // The MD5 digest is always 16 bytes, so the key is 128-bit AES; wrapping it in
        // SecretKeySpec and calling getEncoded hands back those bytes.
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        return key.getEncoded();
    }

    private static byte[] aesDecrypt(byte[] password, byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec key = new SecretKeySpec(password, "AES");
        Cipher c = Cipher.getInstance("AES");
        c.init(Cipher.DECRYPT_MODE, key);
        byte[] encVal = c.doFinal(data);
        return encVal;
    }
    
}
