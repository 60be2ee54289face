package com.aldetra.pms.commons;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypt {

	/**
	 * Cryptographic Settings:
	 * 
	 * Uses AES-256 in Counter Mode (CTR) for encryption
	 * 
	 * Uses SHA-512 to generate longer encryption key from key provided
	 * 
	 */
	
	private Base64.Encoder mEncoder = null;
	private Base64.Decoder mDecoder = null;
	private Cipher mCipher   = null;
	private MessageDigest mMessageDigest = null;
	private byte[] mRealmBytes = null;
	private byte[] mKeyBytes   = null;
	private Charset mCharset   = null;
	private SecretKeySpec mKey = null;

	public Crypt(String realm, String key) throws GeneralSecurityException {
		if (key == null || key.length() == 0) {
			return;
		}
		mCipher = Cipher.getInstance("AES/CTR/NOPADDING", "SunJCE");
		mMessageDigest = MessageDigest.getInstance("SHA-512");
		mEncoder = Base64.getUrlEncoder().withoutPadding();
		mDecoder = Base64.getUrlDecoder();
		mCharset = Charset.forName("UTF-8");
		mRealmBytes = realm.getBytes(mCharset);
		byte [] keyBytes = key.getBytes(mCharset);
		/* Concatenate Realm and Key before digesting them, then cut to crypto-length */
		byte [] buffer = ByteBuffer.allocate(mRealmBytes.length+keyBytes.length).put(mRealmBytes).put(keyBytes).array();
		buffer = mMessageDigest.digest(buffer);
		mKeyBytes =  Arrays.copyOf(buffer, 32);
		mKey = new SecretKeySpec(mKeyBytes, "AES");
	}

	public String encrypt(String value) throws GeneralSecurityException {
		if (mCipher == null || value.isEmpty()) {
			return(value);
		}
		byte [] valueBytes = value.getBytes(mCharset);
		/* Concatenate Key and Value before digesting them, then cut to 4 Bytes as salt */
		byte [] buffer = ByteBuffer.allocate(mKeyBytes.length+valueBytes.length).put(mKeyBytes).put(valueBytes).array();
		byte [] valueSalt = Arrays.copyOf(mMessageDigest.digest(buffer), 4);
		/* Create IV out of Realm and value Salt, then cut to crypto-length */
		buffer = ByteBuffer.allocate(mRealmBytes.length+valueSalt.length).put(mRealmBytes).put(valueSalt).array();
		buffer = mMessageDigest.digest(buffer);
		byte [] encInit = Arrays.copyOf(buffer, mCipher.getBlockSize());
		IvParameterSpec encIV = new IvParameterSpec(encInit);
		/* Encrypt value */
		mCipher.init(Cipher.ENCRYPT_MODE, mKey, encIV);
		byte[] encrypted = mCipher.doFinal(valueBytes); 
		valueBytes= ByteBuffer.allocate(valueSalt.length+encrypted.length).put(valueSalt).put(encrypted).array();
		return(mEncoder.encodeToString(valueBytes));
	}
	
	public String decrypt(String value) throws GeneralSecurityException {
		if (mCipher == null || value.isEmpty()) {
			return(value);
		}
		byte [] valueBytes = mDecoder.decode(value);
		/* preserve Value Salt (first 4 Bytes) */
		byte [] valueSalt = Arrays.copyOfRange(valueBytes, 0, 4);
		/* Recreate IV from Realm and Salt */
		byte [] buffer = ByteBuffer.allocate(valueSalt.length+mRealmBytes.length).put(mRealmBytes).put(valueSalt).array();
		byte [] decInit = Arrays.copyOf(mMessageDigest.digest(buffer), mCipher.getBlockSize());
		IvParameterSpec decIV= new IvParameterSpec(decInit);
		/* Finally decrypt value */
		valueBytes = valueBytes.length <= 4 ? new byte [0] : Arrays.copyOfRange(valueBytes, 4, valueBytes.length);
		mCipher.init(Cipher.DECRYPT_MODE, mKey, decIV);
		byte [] decrypted = mCipher.doFinal(valueBytes); 
		/* Calculate Value Salt from key */
		buffer = ByteBuffer.allocate(mKeyBytes.length+decrypted.length).put(mKeyBytes).put(decrypted).array();
		byte [] expectedSalt = Arrays.copyOf(mMessageDigest.digest(buffer), 4);
		if (!Arrays.equals(expectedSalt, valueSalt)) {
			throw new GeneralSecurityException("Crypto auth failed.");
		}
		return(new String(decrypted, mCharset));
	}
}
