/*
 * Holds the status, headers and output stream for one HTTP response, leaving header writing and
 * body output to subclasses. Headers collect in a map that starts with no-cache directives.
 * setChunked(true) adds the chunked Transfer-Encoding header and makes getOutputStream return one
 * lazily created ChunkedOutputStream wrapping the raw stream. close flushes the raw stream,
 * flushes and closes the chunked wrapper if one exists, then closes the raw stream, ignoring any
 * failure.
 */
package com.eldanex.base.http.impl;

import com.eldanex.base.http.ChunkedOutputStream;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public abstract class HttpResponseImpl {
	protected OutputStream os;
	ChunkedOutputStream cos;
	Map<String, String> headers = new HashMap<String, String>();
	String status;
	private boolean isChunked = false;
	private int bufferSize = -1;

	/**
	 * setNoCache runs first, so Cache-Control is present from construction and a later addHeader
	 * with that key replaces it.
	 */
	protected HttpResponseImpl(OutputStream os) throws Exception {
		setNoCache();
		this.os = os;	
	}

	public abstract void writeHeaders() throws Exception;

	public abstract void print(String string) throws Exception;

	public abstract void write(byte[] bytes) throws Exception;

	protected Map<String, String> getHeaders() {
		return headers;
	}

	protected void addHeader(String key, String val) {
		headers.put(key, val);
	}

	protected void setStatus(String status) {
		this.status = status;
	}

	protected String getStatus() {
		return this.status;
	}

	protected void setContentType(String string) {
		this.headers.put("Content-Type", string);
	}

	protected void setContentLength(long string) {
		this.headers.put("Content-Length", Long.toString(string));
	}

	private void setChunked() {
		this.headers.put("Transfer-Encoding","chunked");
	}

	protected void setNoCache() {
		headers.put("Cache-Control","no-cache, no-store, must-revalidate");		
	}

	public boolean isChunked() {
		return this.isChunked;
	}

	/**
	 * Passing false clears the flag but leaves any Transfer-Encoding header already added to the
	 * map.
	 */
	public void setChunked(boolean tbool) {
		this.isChunked = tbool;
		if (this.isChunked) {
			setChunked();
		}
	}

	private ChunkedOutputStream getChunkedOutputStream() throws Exception {
		if(this.cos == null) {
			this.cos = new ChunkedOutputStream(this.os);
		}
		return this.cos;
	}

	protected OutputStream getOutputStream() throws Exception {
		if (isChunked) {
			return getChunkedOutputStream();
		}
		else {
			return this.os;
		}
	}

	protected void flush() throws Exception {
		this.os.flush();		
	}

	protected void close() {
		try {
			flush();
			if(cos != null) {
				cos.flush();
				cos.close();
			}
		} 
		catch (Exception e) {}
		try {this.os.close();}
		catch (Exception e) {}

	}

	public void setBufferSize(final int size) {
		this.bufferSize = size;
	}

}
