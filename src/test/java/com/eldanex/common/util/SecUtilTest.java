package com.eldanex.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SecUtilTest
{
	@Test
	void aesEncryptedTextDecryptsWithTheSamePassword() throws Exception
	{
		String password = "a long passphrase";
		String plain = "USERID=alice@example.com";
		assertEquals(plain, SecUtil.decryptAES(SecUtil.encryptAES(plain, password), password));
	}

	@Test
	void theSamePasswordGivesTheSameSecretKeyEachTime() throws Exception
	{
		SecUtil sec = new SecUtil();
		assertArrayEquals(sec.createSecretKey("AES", "passphrase".getBytes(), 128).getEncoded(),
				sec.createSecretKey("AES", "passphrase".getBytes(), 128).getEncoded());
	}

	@Test
	void base64WithOnePaddingCharacterDecodesToItsText()
	{
		assertEquals("ab", SecUtil.decode("YWI="));
	}

	@Test
	void xorEncodedTextDecodesToTheSameText() throws Exception
	{
		String plain = "Café ÿ: déjà vu";
		assertEquals(plain, SecUtil.xorDecode(SecUtil.xorEncode(plain, "key"), "key"));
	}
}
