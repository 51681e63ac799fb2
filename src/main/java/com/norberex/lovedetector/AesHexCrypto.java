/*
 * Turns strings into uppercase hex AES ciphertext and back, using a key derived from a passphrase.
 * encryptAes hashes the passphrase bytes with SHA-256 and keeps the first 16 bytes as an AES-128
 * key. It then encrypts the text's platform-default bytes with CBC, PKCS5 padding and a zero IV,
 * and hex-encodes the result. decryptAes undoes each step in reverse order. Since the IV is fixed,
 * the same text and passphrase always give the same hex string.
 */
package com.norberex.lovedetector;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class AesHexCrypto {
	/**
	 * Writes the high nibble and then the low nibble as uppercase hex digits. Masking with 0x0F
	 * after the shift drops the sign extension of negative bytes, so (byte)0xA5 gives "A5" and not
	 * an out-of-range index.
	 */
	private static void appendHexByte(StringBuffer hash, byte b) {
    	hash.append("0123456789ABCDEF".charAt((b >> 4) & 0x0F));
    	hash.append("0123456789ABCDEF".charAt(b & 0x0F));							
	}

	public static String decryptAes(String masterkey, String encoded
			) throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException, InvalidAlgorithmParameterException {
		String decoded =  (new String(aesDecryptBytes(
				deriveAesKey( masterkey.getBytes()), hexToBytes(encoded)
					)));
		return decoded;
	}

	/**
	 * Uses the same cipher settings as aesEncryptBytes. A wrong key or altered ciphertext usually
	 * shows up as BadPaddingException from doFinal.
	 */
	private static byte[] aesDecryptBytes(byte[] raw, byte[] clear
	) throws InvalidKeyException, NoSuchAlgorithmException,
	BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, InvalidAlgorithmParameterException  { 
	    SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
	    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
	    // The IV is 16 zero bytes, which is one AES block. aesEncryptBytes uses the same IV, so
	    // ciphertext round-trips without storing an IV next to it.
	    cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(new byte[16]));
	    byte[] encrypted = cipher.doFinal(clear);
	    return encrypted;
	}

	public static String encryptAes(String masterkey, String decoded) throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException, InvalidAlgorithmParameterException {
		String encoded =  bytesToHex(aesEncryptBytes(
				deriveAesKey(masterkey.getBytes()), decoded.getBytes()
					));
		return encoded;
	}
	
	private static byte[] aesEncryptBytes(byte[] raw, byte[] encrypted
	) throws InvalidKeyException, NoSuchAlgorithmException,
	BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, InvalidAlgorithmParameterException  { 
	    SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
	    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
	    cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(new byte[16]));
	    byte[] clear = cipher.doFinal(encrypted);
	    return clear;
	}
	
	
	private static byte[] deriveAesKey(byte[] seed
			) throws NoSuchAlgorithmException {
	    // The same seed must give the same 128-bit key on every run and provider.
	    return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed), 16);
	}
	
	/**
	 * Reads pairs of hex digits in either case. An odd trailing character is ignored because
	 * length / 2 rounds down, and a non-hex pair throws NumberFormatException. byteValue wraps
	 * values above 127, so "FF" becomes -1.
	 */
	public static byte[] hexToBytes(String data) {
		byte[] result = new byte[data.length() / 2];
		for (int i = 0; i < result.length; ++i) {
			String sub = data.substring(i * 2, i * 2 + 2);
			result[i] = Integer.valueOf(sub, 16).byteValue();
		}
		return result;
	}
	
	public static String bytesToHex (byte[] data) {
		// A null array gives "", which hexToBytes turns back into an empty array.
		if (data == null) return "";
	    StringBuffer hex = new StringBuffer(data.length * 2);
	    for (int i = 0; i < data.length; i++) {
	    	appendHexByte(hex, data[i]);							
	    }
	    return hex.toString();
	}


}
