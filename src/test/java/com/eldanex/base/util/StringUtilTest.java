package com.eldanex.base.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StringUtilTest
{
	@Test
	void shortenFromAnOffsetTakesTheTextAfterIt()
	{
		StringUtil util = new StringUtil();
		assertEquals("klmnopq", util.shorten("abcdefghijklmnopqrstuvwxyz", 10, 10));
		assertEquals("fgh", util.shorten("abcdefgh", 5, 10));
	}
}
