package com.eldanex.base.file;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * decrypt: Crypto.decrypt that never throws (it runs while SecretKeys and IEnc load); bytes that
 * are no ciphertext under the key give "". encryptXor/decryptXor: XOR with the bytes of the
 * name-based UUID of the key string.
 */
public class CipherUtil
{
	public static String decrypt(final byte[] data, final String key)
	{
		try
		{
			return Crypto.decrypt(data, key);
		}catch(Exception e)
		{
			return "";
		}
	}

	public byte[] encryptXor(final String message, final String key)
	{
		return xor(message.getBytes(StandardCharsets.UTF_8), key);
	}

	public String decryptXor(final byte[] bytes, final String key)
	{
		return new String(xor(bytes.clone(), key), StandardCharsets.UTF_8);
	}

	private static byte[] xor(final byte[] data, final String key)
	{
		final byte[] k = UUID.nameUUIDFromBytes(String.valueOf(key).getBytes(StandardCharsets.UTF_8)).toString().getBytes(StandardCharsets.UTF_8);
		for(int i = 0; i < data.length; i++)
			data[i] = (byte)(data[i] ^ k[i % k.length]);
		return data;
	}
}
