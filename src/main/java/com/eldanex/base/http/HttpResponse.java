package com.eldanex.base.http;

import com.eldanex.base.http.impl.HttpResponseImpl;

import java.io.OutputStream;
import java.util.Map;

/**
 * HttpResponseImpl with its members open to the request handlers outside its package.
 */
public abstract class HttpResponse extends HttpResponseImpl {

	protected HttpResponse(OutputStream os) throws Exception {
		super(os);
	}

	@Override
	public Map<String, String> getHeaders() {
		return super.getHeaders();
	}

	@Override
	public void addHeader(String key, String val) {
		super.addHeader(key, val);
	}

	@Override
	public void setStatus(String status) {
		super.setStatus(status);
	}

	@Override
	public String getStatus() {
		return super.getStatus();
	}

	@Override
	public void setContentType(String type) {
		super.setContentType(type);
	}

	@Override
	public void setContentLength(long length) {
		super.setContentLength(length);
	}

	@Override
	public OutputStream getOutputStream() throws Exception {
		return super.getOutputStream();
	}

	@Override
	public void flush() throws Exception {
		super.flush();
	}

	@Override
	public void close() {
		super.close();
	}
}
