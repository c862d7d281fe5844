package com.eldanex.core.impl;

import java.io.OutputStream;

/**
 * A sink that drops what is written to it: the receiver side of the bandwidth test, which only
 * times the transfer.
 */
final class ByteBufferOutputStream extends OutputStream {

	ByteBufferOutputStream(int capacity) {
	}

	@Override
	public void write(int b) {
	}

	@Override
	public void write(byte[] b, int off, int len) {
	}
}
