package com.eldanex.base.http;

import java.io.OutputStream;
import java.util.Map;

/**
 * A response that writes its status line and headers as the local server does.
 */
class TestResponse extends HttpResponse {

	TestResponse(OutputStream os) throws Exception {
		super(os);
	}

	@Override
	public void writeHeaders() throws Exception {
		StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(getStatus() == null ? "200" : getStatus()).append("\r\n");
		for (Map.Entry<String, String> h : getHeaders().entrySet()) {
			sb.append(h.getKey()).append(":").append(h.getValue()).append("\r\n");
		}
		print(sb.append("\r\n").toString());
		getHeaders().clear();
	}

	@Override
	public void print(String s) throws Exception {
		write(s.getBytes());
	}

	@Override
	public void write(byte[] bytes) throws Exception {
		os.write(bytes);
		os.flush();
	}
}
