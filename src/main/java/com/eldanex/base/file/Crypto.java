package com.eldanex.base.file;

import com.eldanex.base.util.Base64;
import com.eldanex.base.util.Collections;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cipher of the wire protocol: message bodies, the h1..h5 headers, action bodies and encrypted
 * maps. AES-128/CBC with a key taken from the SHA-256 of the key string; each ciphertext starts
 * with its random 16-byte IV. An empty ciphertext stands for an empty text.
 */
public final class Crypto
{
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	private static final SecureRandom RANDOM = new SecureRandom();

	private Crypto()
	{
	}

	private static SecretKeySpec keyOf(final String key)throws Exception
	{
		final byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}

	public static byte[] encrypt(final String text, final String key)throws Exception
	{
		final byte[] iv = new byte[IV_LENGTH];
		RANDOM.nextBytes(iv);
		final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, keyOf(key), new IvParameterSpec(iv));
		final byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		final byte[] out = Arrays.copyOf(iv, IV_LENGTH + body.length);
		System.arraycopy(body, 0, out, IV_LENGTH, body.length);
		return out;
	}

	public static String decrypt(final byte[] data, final String key)throws Exception
	{
		if(data.length == 0)
			return "";
		final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, keyOf(key), new IvParameterSpec(data, 0, IV_LENGTH));
		return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
	}

	/*
	 *	Reads to the end of the stream.
	 */
	public static String decryptStream(final InputStream is, final String key)throws Exception
	{
		return decrypt(FileTransferUtil.readBytes(is), key);
	}

	/*
	 *	Reads exactly len bytes, so the stream can stay open for what follows.
	 */
	public static String decryptStream(final InputStream is, final String key, final int len)throws Exception
	{
		final byte[] data = is.readNBytes(len);
		if(data.length < len)
			throw new java.io.EOFException("expected " + len + " bytes, got " + data.length);
		return decrypt(data, key);
	}

	public static void encryptStream(final OutputStream os, final String text, final String key)throws Exception
	{
		os.write(encrypt(text, key));
		os.flush();
	}

	public static String encodeUrlSafe(final String value)
	{
		return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}

	/*
	 *	replace: the value may also carry the standard alphabet ('+', '/', '=' padding).
	 */
	public static String decodeUrlSafe(String value, final boolean replace)
	{
		if(replace)
			value = value.replace('+', '-').replace('/', '_').replace("=", "");
		return new String(java.util.Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
	}

	/*
	 *	Hex digest of HmacMD5 over text.
	 */
	public static String hmacMd5(final String key, final String text)throws Exception
	{
		final Mac mac = Mac.getInstance("HmacMD5");
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
		final StringBuilder sb = new StringBuilder();
		for(final byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8)))
			sb.append(String.format("%02x", b));
		return sb.toString();
	}

	private static String mapKey()
	{
		return SecretKeys.SecretKey2.SK2.getValue() + SecretKeys.SecretKey2.SK1.getValue() + SecretKeys.SecretKey2.SK4.getValue();
	}

	/*
	 *	Base64 text of the encrypted "k=v," form, the same form as EncryptionService.encryptMap(map, false).
	 */
	public static String encryptMap(final Map<String, String> map)throws Exception
	{
		return new String(new Base64().encode(encrypt(Collections.mapToString(map), mapKey())));
	}

	public static Map<String, String> decryptMap(final String cipher)throws Exception
	{
		return Collections.paramsToMap(decrypt(new Base64().decode(cipher.toCharArray()), mapKey()), ",", "=");
	}
}
