package com.eldanex.core.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class TransferBridgeTest
{
	@Test
	void bandwidthTestServesExactlyTheAskedBytes() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new TransferBridge().upload(out, 300000);
		assertEquals(300000, out.size());
	}
}
