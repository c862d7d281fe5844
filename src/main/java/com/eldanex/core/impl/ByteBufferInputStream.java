package com.eldanex.core.impl;

import java.io.InputStream;
import java.util.Arrays;

/**
 * A source of the given number of bytes (all zero), then end of stream: the sender side of the
 * bandwidth test.
 */
final class ByteBufferInputStream extends InputStream {

	private long remaining;

	ByteBufferInputStream(int capacity) {
		this.remaining = capacity;
	}

	@Override
	public int read() {
		if (remaining <= 0) {
			return -1;
		}
		remaining--;
		return 0;
	}

	@Override
	public int read(byte[] b, int off, int len) {
		if (len == 0) {
			return 0;
		}
		if (remaining <= 0) {
			return -1;
		}
		int n = (int) Math.min(len, remaining);
		Arrays.fill(b, off, off + n, (byte) 0);
		remaining -= n;
		return n;
	}
}
