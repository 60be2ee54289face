/*
 * Protects a message key and a message for internal REST calls. encryptKey and decryptKey wrap the
 * key string with RSA/PKCS#1, using the public and private keys built from the static modulus and
 * exponents. encryptMessage and decryptMessage gzip the text, encrypt it with AES-CBC under the
 * first 32 bytes of the key string's SHA-512 hash, and authenticate the IV plus ciphertext with
 * HMAC-SHA1. Every public method returns its input unchanged when the key string is empty. One
 * instance reuses its Cipher, Mac and digest objects on each call, re-initialising them each time,
 * and rethrows crypto failures as RuntimeException.
 */
package com.aldetra.pms.commons;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Class for passwort encryption during communication via internal rest API.
 *
 */

public class InternalCrypt {
	/*
	 * RSA Keys used to encrypt a Password-Message-Key for INTERNAL rest Calls.
	 */
	private static final Charset mCharset      = Charset.forName("UTF-8"); 
	/**
	 * URL-safe Base64 without '=' padding, so every encrypted string can travel in URLs or JSON
	 * unchanged; the matching decoder accepts this unpadded form.
	 */
	private static final Base64.Encoder mEncoder = Base64.getUrlEncoder().withoutPadding();
	private static final Base64.Decoder mDecoder = Base64.getUrlDecoder();
	private static final BigInteger mModulus   = new BigInteger("23899567443596013369886376770628037252825893546326213989287964233024015808680918380751765281138176453451763478655050368978488612874491061778052214707680612798953002353950647372826508521558497154213171309648734420666318046303316652840144297999348678479136518624821124037304465681234561533314301785602293088180473401479753484202627814603826949781661018173743213631679948127616212815037576122888843792486519406502170755115456421171472263074566699613393373515801873065616120992922977744828765307803890081237137269268283191340623417995073094237723009627695628208150709413812606036141932793318562912873542737808370834599111");
	private static final BigInteger mPublicExp = new BigInteger("65537");
	private static final BigInteger mPrivateExp= new BigInteger("11");
	/**
	 * The RSA ciphers are initialised once in the constructor; doFinal resets them, so they can be
	 * reused on each call.
	 */
	private final KeyFactory mKeyFactory;
	private final Cipher mPubEncoder;
	private final Cipher mPrivDecoder;
	
	/*
	 * To increase performance, the following is used repeatedly below:
	 * The same long living Cipher / Digest Objects
	 * It's not locking and not thread safe.
	 */
	private final MessageDigest mDigest;
	private final SecureRandom  mRandom;
	private final Cipher        mSymCoder;
	private final Mac           mMac;
	
	/**
	 * Each factory turns the checked GeneralSecurityException into a RuntimeException so the
	 * constructor can assign the final fields directly.
	 */
	private static Mac createShaMac() {
		try {
			return Mac.getInstance("HmacSHA1");
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}	
	private static Cipher createSymCipher() {
		try {
			return Cipher.getInstance("AES/CBC/PKCS5PADDING");
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}
	private static SecureRandom createRandomGen() {
		try {
			// Uses the platform's configured strong SecureRandom algorithm; if none is available,
			// construction fails with a RuntimeException.
			return SecureRandom.getInstanceStrong();
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}
	private static KeyFactory createRSAKeyFactory() {
		try {
			return KeyFactory.getInstance("RSA");
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}
	private static MessageDigest createSHA512() {
		try {
			return MessageDigest.getInstance("SHA-512");
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * Builds the public key from modulus and exponent and fixes the cipher in ENCRYPT_MODE, so
	 * this instance can only encrypt.
	 */
	private static Cipher createPubEncoder(KeyFactory fac, BigInteger modulus, BigInteger exp) {
		KeySpec  ks = new RSAPublicKeySpec(modulus, exp);
		PublicKey pk;
		try {
			pk = fac.generatePublic(ks);
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, pk);
			return cipher;
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * Same modulus with the private exponent, fixed in DECRYPT_MODE, so decryptKey undoes
	 * encryptKey.
	 */
	private static Cipher createPrivDecoder(KeyFactory fac, BigInteger modulus, BigInteger exp) {
		KeySpec ks = new RSAPrivateKeySpec(modulus, exp);
		PrivateKey pk;
		try {
			pk = fac.generatePrivate(ks);
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, pk);
			return cipher;
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}
	public InternalCrypt() {
		mKeyFactory = createRSAKeyFactory();
		mPubEncoder = createPubEncoder(mKeyFactory, mModulus, mPublicExp);
		mPrivDecoder= createPrivDecoder(mKeyFactory, mModulus, mPrivateExp);
		mDigest     = createSHA512();
		mRandom     = createRandomGen();
		mSymCoder   = createSymCipher();
		mMac        = createShaMac();
	}
	/**
	 * The UTF-8 key bytes must fit in one RSA block, which is the modulus length minus 11 bytes of
	 * PKCS#1 padding. Longer keys make doFinal throw, which is rethrown as RuntimeException. A
	 * null key throws NullPointerException at isEmpty.
	 */
	public String encryptKey(String msgKey) {
		if (msgKey.isEmpty()) {
			return msgKey;
		}
		byte[] buffer  = msgKey.getBytes(mCharset);
		try {
			buffer= mPubEncoder.doFinal(buffer);
			return mEncoder.encodeToString(buffer);
		} catch (GeneralSecurityException e) {
			// These should not fail here
			throw new RuntimeException(e);
		}
		
	}
	public String decryptKey(String msgKey) {
		if (msgKey.isEmpty()) {
			return msgKey;
		}
		// Malformed Base64 throws IllegalArgumentException here, outside the try, so it is not
		// wrapped.
		byte[] buffer = mDecoder.decode(msgKey);
		try {
			buffer= mPrivDecoder.doFinal(buffer);
			return new String(buffer, mCharset);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * An empty key returns msg as plain text, so the caller gets unencrypted output without any
	 * error.
	 */
	public String encryptMessage(String msgKey, String msg) {
		if (msgKey.isEmpty()) {
			return msg;
		}
		/* random initialization vector */
		byte [] ivData = new byte[mSymCoder.getBlockSize()];
		// A fresh random IV for each call makes two encryptions of the same text differ.
		mRandom.nextBytes(ivData);
		IvParameterSpec ivSpec = new IvParameterSpec(ivData);
		/* generate valid key from message key */
		byte [] keyData = mDigest.digest(msgKey.getBytes(mCharset));
		// SHA-512 yields 64 bytes; the first 32 form the AES-256 key, and the same bytes also
		// serve as the HMAC key.
		keyData = Arrays.copyOf(keyData, 32);
		SecretKeySpec secretKey = new SecretKeySpec(keyData, "AES");
		SecretKeySpec secretMac = new SecretKeySpec(keyData, "HmacSHA1");
		byte buffer[];
		try {
			/* compress data */
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			GZIPOutputStream gos = new GZIPOutputStream(baos);
			gos.write(msg.getBytes(mCharset));
			// Closing the gzip stream writes its trailer; toByteArray must come after this or the
			// data would be truncated.
			gos.close();
			baos.close();
			/* encrypt */
			mSymCoder.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
			buffer = mSymCoder.doFinal(baos.toByteArray());
			/* sign encrypted data with own key so that no foreign partys can generate valid messages */
			mMac.init(secretMac);
			// The MAC covers the IV first and then the ciphertext, so changing either one makes
			// decryptMessage reject the message.
			mMac.update(ivData);
			byte [] sign = mMac.doFinal(buffer);
			/* encode [random data] + [signature] + [data] to string */
			buffer = ByteBuffer.allocate(ivData.length+sign.length+buffer.length).put(ivData).put(sign).put(buffer).array();
			return mEncoder.encodeToString(buffer);
		} catch (Exception e) {
			// These should not fail here
			throw new RuntimeException(e);
		}
	}
	public String decryptMessage(String msgKey, String msg) {
		if (msgKey.isEmpty()) {
			return msg;
		}
		/* generate valid key from message key */
		byte [] keyData = mDigest.digest(msgKey.getBytes(mCharset));
		keyData  = Arrays.copyOf(keyData, 32);
		SecretKeySpec secretKey = new SecretKeySpec(keyData, "AES");
		SecretKeySpec secretMac = new SecretKeySpec(keyData, "HmacSHA1");
		/* start to decode [random data] + [signature] + [data] string */
		byte buffer[] = mDecoder.decode(msg);
		/* Recreate crypto vector */
		byte [] iv    = Arrays.copyOf(buffer, mSymCoder.getBlockSize());
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		/* Recreate signature */
		byte [] signature = Arrays.copyOfRange(buffer, mSymCoder.getBlockSize(), mSymCoder.getBlockSize()+mMac.getMacLength());
		/* Preserve message */
		byte [] encData = Arrays.copyOfRange(buffer, mSymCoder.getBlockSize()+mMac.getMacLength(), buffer.length);
		try {
			/* Validate signature */
			mMac.init(secretMac);
			mMac.update(iv);
			// The signature is checked before decryption, so tampered data is never decrypted; a
			// wrong key also fails here.
			byte [] expectedSignature = mMac.doFinal(encData);
			if (!Arrays.equals(signature, expectedSignature)) {
				throw new GeneralSecurityException("Crypto auth failed");
			}
			/* decrypt */
			mSymCoder.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
			// CBC padding errors surface here as BadPaddingException and are rethrown as
			// RuntimeException.
			buffer = mSymCoder.doFinal(encData);
			/* decompress data */
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
			GZIPInputStream gis = new GZIPInputStream(bais);
			try {
				// Guava reads the whole decompressed stream into memory; the finally block closes
				// both streams even if reading fails.
				buffer = ByteStreams.toByteArray(gis);
				return new String(buffer, mCharset);
			} finally {
				/* Be sure to close */
				gis.close();
				bais.close();
			}
		} catch (Exception e) {
			// Every failure, including an authentication mismatch, reaches the caller as an
			// unchecked RuntimeException.
			throw new RuntimeException(e);
		}
	}
}
