/*
 * Static helpers for a password hash and RSA. encryptKey derives a hex key by hashing twice with
 * MD5 through md5Custom. rsa makes a fresh key pair on each call, encrypts the text with the
 * public key and decrypts it with the private key, and then returns one of the two results.
 * encrypt passes each array element through rsa, and decrypt hands its input back.
 */
package ru.ixtalor.pricolistov.rememberfriends;

import android.util.Log;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;

public class Crypto {

	private static final String LOG_TAG = "myLogs";

	public static String[] encrypt(String[] data, String key){
		String[] cryptedData = new String[data.length];
		for (int i = 0; i < data.length; i++) {
			// Each element passes through rsa with the flag true, which asks for the encrypted
			// form.
			cryptedData[i] = rsa(data[i], true);
		}
		return null;
	}
	
	public static String encryptKey(String keyPassword){
		// substring(0) yields the whole string, so the salt is the password itself: for "pw" the
		// result is md5("pw" + md5("pw") + "pw").
		String salt = keyPassword.substring(0);
		String lastKey = md5Custom(keyPassword);
		String superKey = md5Custom(salt + lastKey + salt);
		return superKey;
	}
	
	private static String md5Custom(String st) {
	    MessageDigest messageDigest = null;
	    byte[] digest = new byte[0];

	    try {
	        messageDigest = MessageDigest.getInstance("MD5");
	        messageDigest.reset();
	        // getBytes uses the platform default charset, so the same text can hash differently
	        // under another charset.
	        messageDigest.update(st.getBytes());
	        digest = messageDigest.digest();
	    } catch (NoSuchAlgorithmException e) {
	        // When MD5 is unavailable the trace is printed and processing continues with the empty
	        // digest array.
	        e.printStackTrace();
	    }

	    // Signum 1 reads the bytes as a positive number. toString(16) drops leading zeros, which
	    // the loop restores: a digest starting with byte 0x0a gives 31 hex digits and becomes
	    // "0a…".
	    BigInteger bigInt = new BigInteger(1,digest);
	    String md5Hex = bigInt.toString(16);

	    // Pad the hex digest to 32 characters
	    while( md5Hex.length() < 32 ){
	        md5Hex = "0" + md5Hex;
	    }

	    return md5Hex;
	}
	
	/**
	 * A new 2048-bit pair is generated per call, so the ciphertext can only be decrypted within
	 * this same call. true returns the ciphertext bytes as a String, false the decrypted text, and
	 * any exception returns "Error!".
	 */
	public static String rsa (String text, boolean isEncrypted){
		try {
		Cipher cipher = Cipher.getInstance("RSA");
		KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
		keyPairGenerator.initialize(2048);
		KeyPair keyPair = keyPairGenerator.genKeyPair();
		PublicKey publicKey = keyPair.getPublic();
		PrivateKey privateKey = keyPair.getPrivate();
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		byte[] encryptedText =  cipher.doFinal(text.getBytes());
		cipher.init(Cipher.DECRYPT_MODE, privateKey);
		byte[] decryptedText = cipher.doFinal(encryptedText);
		Log.d(LOG_TAG, "inSome");
		Log.d(LOG_TAG, "Text is ");
		Log.d(LOG_TAG, "Encrypt text:\n" + new String(encryptedText));
		if (isEncrypted)
			return new String(encryptedText);
		else return new String (decryptedText);
		} catch (Exception e){
			Log.d(LOG_TAG, "Exception!!!");
		}
		return "Error!";
		
	}
	
	public static String[] decrypt(String[] data, String key){
		// The array is returned as it came in.
		return data;
	}
}
