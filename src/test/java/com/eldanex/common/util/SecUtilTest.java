package com.eldanex.common.util;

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
}
