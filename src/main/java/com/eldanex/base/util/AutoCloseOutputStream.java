/*
 * Wraps an output stream that should receive a known number of bytes, counts each write, and
 * flushes and closes the wrapped stream once that count is reached.
 */
package com.eldanex.base.util;

import java.io.IOException;
import java.io.OutputStream;

public class AutoCloseOutputStream extends OutputStream   {


	

	OutputStream os;
	
	private long total;  //total bytes expected in stream
	private long written;
	private boolean closed;

	
	
	
	public AutoCloseOutputStream(OutputStream os1,long l) {
		
		total=l;
		os=os1;
	}
	
	@Override
	public void write(int b) throws IOException {
		os.write(b);
		written++;
		
		closeIfComplete();
		
	}
	
	@Override
	public void write(byte[] b) throws IOException {		
		os.write(b);
		written+=b.length;		
	
		closeIfComplete();
		
	}
	
	@Override
	public void write(byte[] b,int off,int len) throws IOException {			
		os.write(b,off,len);
		written+=len;			
	
		closeIfComplete();
	}

	
	
	
	//closes the stream only once all expected bytes were written
	@Override
	public void close() throws IOException {		
		closeIfComplete();
	
	
	}
	
	/**
	 * Called after every write and from close(): the closed flag limits the flush-and-close to one
	 * time. If fewer bytes than total arrive, close() leaves the wrapped stream open. With total
	 * 0, the first write or close closes it.
	 */
	private void closeIfComplete() throws IOException {
		if(written>=total && !closed) {
			closed=true;
			System.out.println("!!com.eldanex.base.util.AutoCloseOutputStream.close().written:"+written+"/"+total);
			try {
				// The finally block still closes the wrapped stream when flush throws.
				os.flush();
			} finally {
				os.close();
			}
		}
	}
	
	
	

}
