/*
 * Wraps another input stream and closes it as soon as any read reports end of stream (-1), while
 * adding every byte actually read to a running total.
 */
package com.eldanex.base.util;

import java.io.IOException;
import java.io.InputStream;

public class AutoCloseInputStream extends InputStream   {


	

	private InputStream in;
	private long total;  //total bytes in stream
	
	private boolean closed=false;
	

	
	
	public AutoCloseInputStream(InputStream is) {
		
		in=is;
	}
	
	@Override
	public int read() throws IOException {
		int b=in.read();
		
		if(b==-1)
			close();
		else
			total++;
		
		return b;
	}
	
	@Override
	public int read(byte[] b) throws IOException {		
		int avl=in.read(b);

		if(avl==-1)
			close();
		else
			total+=avl;
		
		return avl;
	}
	
	@Override
	public int read(byte[] b,int off,int len) throws IOException {		
		int avl=in.read(b,off,len);;

		if(avl==-1)
			close();
		else
			total+=avl;
		
		return avl;
	}
	
	
	@Override
	public int available() throws IOException {
		return in.available();
	}
	
	
	@Override
	public synchronized void reset() throws IOException {
		in.reset();
		
		
	}
	
	/**
	 * Any exception from the wrapped close is swallowed, so this close declares no IOException; a
	 * caller closing after end of stream closes the wrapped stream a second time.
	 */
	@Override
	public void close() {
		
		try {
			in.close();
		}catch(Exception e) {}
		

	}
	
	
	

}
