package com.eldanex.base.http;

import com.eldanex.base.file.HttpTransport;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A request as the local server reads it from the socket: request line, query parameters and
 * headers. Clients send their metadata (QUEUE, FROM, FILEID, TXNID…) encrypted in header h3;
 * it is decoded and its entries stand beside the plain headers. The body is bounded by
 * Content-Length, or de-chunked.
 */
public abstract class HttpRequest {

	private final InputStream in;
	private final String method;
	private final String uri;
	private final Map<String, String> parameters = new HashMap<>();
	private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final boolean chunkedByHeader;
	private boolean chunked;
	private InputStream body;

	protected HttpRequest(InputStream is) throws Exception {
		in = new BufferedInputStream(is);
		String line = HttpTransport.readLine(in);
		if (line == null) {
			throw new EOFException("No request line");
		}
		String[] parts = line.split(" ");
		method = parts[0];
		String target = parts.length > 1 ? parts[1] : "/";
		int q = target.indexOf('?');
		uri = q < 0 ? target : target.substring(0, q);
		if (q >= 0) {
			for (String pair : target.substring(q + 1).split("&")) {
				int eq = pair.indexOf('=');
				if (!pair.isEmpty()) {
					parameters.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
							eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		while ((line = HttpTransport.readLine(in)) != null) {
			HttpTransport.parseHeader(line, headers);
		}
		String h3 = headers.get("h3");
		if (h3 != null) {
			try {
				headers.putAll(HttpTransport.decodeHeaders(h3));
			} catch (Exception e) {
			}
		}
		chunkedByHeader = "chunked".equalsIgnoreCase(headers.get("Transfer-Encoding"));
		chunked = chunkedByHeader;
	}

	/**
	 * The path, without the query.
	 */
	public String getURI() {
		return uri;
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public String getHeader(String name) {
		return headers.get(name);
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	/**
	 * The server hands over only the socket's stream, so the peer's address is not known here;
	 * relays pass it in the RIP/SIP headers.
	 */
	public String getRemoteAddr() {
		return null;
	}

	/**
	 * A body that came with "Transfer-Encoding: chunked" is always de-chunked, since the framing
	 * is no part of the data; true also de-chunks a body sent without that header.
	 */
	public void setChunked(boolean chunked) {
		this.chunked = chunked || chunkedByHeader;
	}

	public InputStream getInputStream() throws Exception {
		if (body == null) {
			if (chunked) {
				body = new ChunkedInputStream(in);
			} else {
				long length = 0;
				try {
					length = Long.parseLong(headers.get("Content-Length"));
				} catch (Exception e) {
				}
				body = new BoundedInputStream(in, length);
			}
		}
		return body;
	}

	public void close() {
		try {
			in.close();
		} catch (Exception e) {
		}
	}

	@Override
	public String toString() {
		return method + " " + uri + " " + parameters + " " + headers;
	}

	private static final class BoundedInputStream extends FilterInputStream {
		private long left;

		BoundedInputStream(InputStream in, long length) {
			super(in);
			left = length;
		}

		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (left <= 0) {
				return -1;
			}
			int n = in.read(b, off, (int) Math.min(len, left));
			if (n > 0) {
				left -= n;
			}
			return n;
		}

		@Override
		public int available() throws IOException {
			return (int) Math.min(in.available(), left);
		}
	}

	private static final class ChunkedInputStream extends FilterInputStream {
		private long left = 0;
		private boolean done = false;

		ChunkedInputStream(InputStream in) {
			super(in);
		}

		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (done) {
				return -1;
			}
			if (left == 0) {
				String size = HttpTransport.readLine(in);
				if (size == null) {
					// the CRLF that ends the previous chunk
					size = HttpTransport.readLine(in);
				}
				if (size == null) {
					throw new EOFException("Chunk size missing");
				}
				int ext = size.indexOf(';');
				left = Long.parseLong((ext < 0 ? size : size.substring(0, ext)).trim(), 16);
				if (left == 0) {
					done = true;
					while (HttpTransport.readLine(in) != null) {
					}
					return -1;
				}
			}
			int n = in.read(b, off, (int) Math.min(len, left));
			if (n == -1) {
				throw new EOFException("Chunk cut short");
			}
			left -= n;
			return n;
		}

		@Override
		public int available() throws IOException {
			return done ? 0 : (int) Math.min(in.available(), left);
		}
	}
}
