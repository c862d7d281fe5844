package com.eldanex.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class WebUtilTest
{
	@Test
	void urlParametersAreDecodedAndRepeatedKeysCollected()
	{
		Map<String, Collection<String>> params = WebUtil.extractURLParameters("http://127.0.0.1:1212/b4/rdx?a=1&a=2&name=x%20y&empty");
		assertEquals(Set.of("1", "2"), Set.copyOf(params.get("a")));
		assertEquals(Set.of("x y"), Set.copyOf(params.get("name")));
		assertEquals(Set.of(""), Set.copyOf(params.get("empty")));
	}

	@Test
	void encryptedParamsComeBackAfterUrlEncoding()
	{
		String plain = "USERID=alice@example.com&SPACEID=42";
		String enc = WebUtil.encryptParams(plain);
		assertNotEquals(new String(new com.eldanex.base.util.Base64().encode(plain.getBytes())), java.net.URLDecoder.decode(enc, java.nio.charset.StandardCharsets.UTF_8));
		assertEquals(plain, WebUtil.decryptParams(enc, true));
	}
}
