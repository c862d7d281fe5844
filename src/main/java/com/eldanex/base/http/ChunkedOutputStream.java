package com.eldanex.base.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * HTTP/1.1 chunked framing: each write goes out as one chunk ("size in hex" CRLF, data, CRLF).
 * The closing "0" CRLF CRLF is written by whoever ends the body (see CoreHttpService.get).
 */
public class ChunkedOutputStream extends FilterOutputStream {

	public ChunkedOutputStream(OutputStream os) {
		super(os);
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] {(byte) b}, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (len <= 0) {
			return;
		}
		out.write((Integer.toHexString(len) + "\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(b, off, len);
		out.write('\r');
		out.write('\n');
	}
}
