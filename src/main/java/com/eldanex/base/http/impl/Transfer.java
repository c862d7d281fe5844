/*
 * Pairs one sending and one receiving HTTP request and relays the sender's request body to the
 * receiver's response on its own thread. Each side calls addSender or addReceiver on its own
 * request thread; the first to arrive marks itself available and waits up to 60 seconds on
 * monitor, the second marks itself and notifies, and the first then starts the thread. Both
 * callers block on finishmonitor until run sets isXferDone. run writes the receiver's headers,
 * copies bytes while tracking progress in an Xfer, and on failure sets 500 statuses, sends abort
 * messages and closes both streams.
 */
package com.eldanex.base.http.impl;

import com.eldanex.base.http.HttpRequest;
import com.eldanex.base.http.HttpResponse;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IOService;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.util.Xfer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

class Transfer extends Thread {
	/**
	 * Counts finished transfers across all instances; run increments it once in its finally block.
	 */
	private static final AtomicLong ctr = new AtomicLong(0);
	HttpRequest senderRequest;
	HttpRequest receiverRequest;
	HttpResponse senderResponse;
	HttpResponse receiverResponse;
	Map<String, String> senderdata;
	Map<String, String> receiverdata;
	/**
	 * Both flags are set and checked inside synchronized(monitor), so exactly one side sees itself
	 * as first, and its check-then-wait cannot miss the other side's notifyAll.
	 */
	private AtomicBoolean senderAvail = new AtomicBoolean(false);
	private AtomicBoolean receiverAvail = new AtomicBoolean(false);
	boolean isSuccess =  false;
	/**
	 * Written in run's finally before it takes finishmonitor to notify, and re-checked by waiters
	 * under that lock, so a caller that reaches its wait after the notify still sees true and
	 * returns.
	 */
	boolean isXferDone = false;
	boolean inProgress = false;
	Xfer xfer;
	/**
	 * Stays -1 and 0 unless the sender's SIZE and OFFSET values parse as longs.
	 */
	long size = -1;
	long offset = 0;
	private final Object monitor = new Object();
	private final Object finishmonitor = new Object();
	InputStream senderIS;
	OutputStream receiverOS;

	/**
	 * Used as string map keys through toString(), so PROPS.FILENAME looks up "FILENAME".
	 */
	public enum PROPS {
		FROM, TO, SIZE, OFFSET, FILENAME, MIMETYPE, WD, WP
	}

	/**
	 * Runs on the receiver's request thread and returns only after the relay ends. A timeout, an
	 * interrupt during either wait, or any other failure is logged and rethrown as a
	 * RuntimeException carrying toString().
	 */
	public void addReceiver(HttpRequest request, HttpResponse response, Map<String, String> data) {
		this.receiverRequest = request;
		this.receiverResponse = response;
		this.receiverdata = data;
		try {
			boolean first;
			synchronized(monitor) {
				this.receiverAvail.set(true);
				first = !this.senderAvail.get();
				if(first) {
					// Returns on the sender's notifyAll or after 60000 ms, so the sender flag is
					// re-checked below to tell which happened.
					monitor.wait(60000);
				}
			}
			if(first) {
				if(!this.senderAvail.get()) {
					LogService.log("Failed to find sender in alloted time." + " From:" + receiverdata.get(IUser.FROM) + ", to:" + receiverdata.get(IUser.TO)+ ", file:" + receiverdata.get(PROPS.FILENAME.toString()), Level.WARNING);
					throw new RuntimeException("Failed to find sender in alloted time:" + 60000);
				}
				// Only the first arriver reaches here, so start is called once per pairing.
				start();
			}
			else {	
				synchronized(monitor) {
					monitor.notifyAll();;
				}
			}
			synchronized(finishmonitor) {
				// Loops to survive spurious wakeups; only run's finally sets isXferDone.
				while(!this.isXferDone) {
					finishmonitor.wait();
				}
			}
		} catch (Throwable e) {
			LogService.log("Failed to recv via rly." + " From:" + receiverdata.get(IUser.FROM) + ", to:" + receiverdata.get(IUser.TO)+ ", file:" + receiverdata.get(PROPS.FILENAME.toString()) + ", because:" + e.getMessage(), Level.SEVERE);
			throw new RuntimeException("T.addReceiver failed for:" + toString() + ", e:" + e.getMessage());
		}
	}

	/**
	 * Mirrors addReceiver for the sending side; size and offset are parsed before the handshake so
	 * run sees them once started.
	 */
	public void addSender(HttpRequest request, HttpResponse response, Map<String, String> data) {
		this.senderRequest = request;
		this.senderResponse = response;
		this.senderdata = data;
		try {
			try {this.size = Long.parseLong(data.get(IFile.SIZE));} catch(Exception e) {}
			try {this.offset = Long.parseLong(data.get(IUser.OFFSET));} catch(Exception e) {}
			boolean first;
			synchronized(monitor) {
				this.senderAvail.set(true);
				first = !this.receiverAvail.get();
				if(first) {
					monitor.wait(60000);
				}
			}
			if(first) {
				if(!this.receiverAvail.get()) {
					LogService.log("Failed to find receiver in alloted time." + " From:" + senderdata.get(IUser.FROM) + ", to:" + senderdata.get(IUser.TO)+ ", file:" + senderdata.get(PROPS.FILENAME.toString()), Level.WARNING);
					throw new RuntimeException("Failed to find receiver in alloted time:" + 60000);
				}
				start();
			}
			else {	
				synchronized(monitor) {
					monitor.notifyAll();;
				}
			}
			synchronized(finishmonitor) {
				while(!this.isXferDone) {
					finishmonitor.wait();
				}
			}
		} catch (Throwable e) {
			LogService.log("Failed to send via rly." + " From:" + senderdata.get(IUser.FROM) + ", to:" + senderdata.get(IUser.TO)+ ", file:" + senderdata.get(PROPS.FILENAME.toString()) + ", because:" + e.getMessage(), Level.SEVERE);
			throw new RuntimeException("T.addSender failed for:" + toString() + ", e:" + e.getMessage());
		}
	}

	@Override
	public void run() {
		this.inProgress = true;
		this.receiverResponse.setStatus("200");
		this.senderResponse.setStatus("200");
		try { 
			// Built only from the sender's data; a missing FILENAME makes new File throw
			// NullPointerException, which handleException treats as a failed relay.
			this.xfer = new Xfer(this.senderdata.get(IUser.FROM),
					this.senderdata.get(IUser.DEVICEIDFROM),
					this.senderdata.get(IUser.FROM),
					this.senderdata.get(IUser.TO),
					this.senderdata.get(IUser.DEVICEIDTO),
					this.senderdata.get(IUser.TO),
					this.senderdata.get(ISpace.SUBJECT),
					this.senderdata.get(ISpace.SPACEID),
					this.senderdata.get(IFile.FILEID),
					new File(this.senderdata.get(IFile.FILENAME)),
					this.size,
					this.offset,
					IFile.FILE_STATUS_SENDING,
					false,
					0);
			this.xfer.publishEvents = false;
			this.xfer.setXferStarted();
			boolean toWP = false;
			try {
				// Content-Length is set when the receiver reports WP or the sender reports WD. A
				// missing or non-numeric SIZE skips only Content-Length; any other error in this
				// block skips the remaining header steps, but the copy still proceeds.
				try {toWP = Boolean.parseBoolean(this.receiverdata.get(IUser.WP));} catch(Exception e){}
				if(toWP) {
					try {this.receiverResponse.setContentLength(Long.parseLong(this.senderdata.get(IFile.SIZE)));} catch(Exception e){}
				}
				boolean fromWD = false;
				try {fromWD = Boolean.parseBoolean(this.senderdata.get(IUser.WD));} catch(Exception e){}
				if(fromWD) {
					try {this.receiverResponse.setContentLength(Long.parseLong(this.senderdata.get(IFile.SIZE)));} catch(Exception e){}
				}
				// Added before writeHeaders so the receiver's connection closes after the body.
				this.receiverResponse.addHeader("Connection", "close");
				this.receiverResponse.writeHeaders();
			}
			catch(Exception e){}
			this.senderIS = this.senderRequest.getInputStream();
			this.receiverOS = this.receiverResponse.getOutputStream();
			int bufferSize = FederatedTransferImpl.getBufferSize();
			int buffersCount = FederatedTransferImpl.getBuffersCount();
			// A negative buffersCount leaves both streams unwrapped, 0 uses bufferSize for output
			// and the default size for input, and a positive count multiplies. With bufferSize
			// 8192 and count 4, both buffers hold 32768 bytes. Streams already buffered are not
			// wrapped again.
			if(!(this.receiverOS instanceof BufferedOutputStream) && buffersCount >= 0) {
				if(buffersCount == 0) {
					this.receiverOS = new BufferedOutputStream(this.receiverOS, bufferSize);
				}
				else {
					this.receiverOS = new BufferedOutputStream(this.receiverOS, bufferSize * buffersCount);
				}
			}
			if(!(this.senderIS instanceof BufferedInputStream) && buffersCount >= 0) {
				if(buffersCount == 0) {
					this.senderIS = new BufferedInputStream(this.senderIS);
				}
				else {
					this.senderIS = new BufferedInputStream(this.senderIS, bufferSize * buffersCount);
				}
			}
			byte[] buffer = new byte[bufferSize];
			int len;
			while((len = this.senderIS.read(buffer)) != -1) {
				this.receiverOS.write(buffer, 0, len);
				// Flushing after every chunk passes data on to the receiver as it arrives instead
				// of waiting for the output buffer to fill.
				this.receiverOS.flush();
				// read returns 0 only when buffer has length zero, so this break ends a loop that
				// would otherwise never advance.
				if(len == 0) {
					break;
				}
				this.xfer.addXfered(len);
				// Checked between chunks; the exception routes through handleException, marking
				// the relay failed.
				if(Thread.currentThread().isInterrupted()) { 
					throw new Exception("Thread is interrupted");
				}
			}
			this.receiverOS.flush();
			// Reached only when the loop ends normally; on success the streams are not closed
			// here, since only handleException closes them.
			this.isSuccess = true;
			this.xfer.status = IFile.FILE_STATUS_SENT;
		}
		catch(Exception e) {
			handleException(e);
		}
		finally {
			// Cleanup runs before isXferDone is set and finishmonitor is notified, so the waiting
			// request threads return only after the transaction ids have been released.
			this.inProgress = false;
			if(this.xfer != null) {this.xfer.setDone();}
			close();
			this.isXferDone = true;
			this.ctr.incrementAndGet();
			synchronized(this.finishmonitor) {
				this.finishmonitor.notifyAll();
			}
		}
	}

	/**
	 * Marks the Xfer failed with the exception recorded, sets 500 on both responses in separate
	 * try blocks so one failure does not skip the other, then notifies both ends and closes the
	 * streams.
	 */
	private void handleException(Exception e) {
		if(this.xfer != null) {
			this.xfer.status = IFile.FILE_STATUS_SEND_FAILED;
			this.xfer.addException(e);
		}
		this.isSuccess = false;
		try{this.receiverResponse.setStatus("500");}
		catch(Exception e1) {}
		try{this.senderResponse.setStatus("500");}
		catch(Exception e1) {}
		abort();
		closeStreams();
	}

	/**
	 * Releases both transaction ids; each call is guarded separately, so a missing receiverdata
	 * map does not stop the sender's release.
	 */
	public void close() {
		try{FederatedTransferImpl.done(this.receiverdata.get(IUser.TXNID));}
		catch(Exception e2) {}
		try{FederatedTransferImpl.done(this.senderdata.get(IUser.TXNID));}
		catch(Exception e2) {}
	}

	/**
	 * A failure anywhere in the sender sequence skips the rest of it, but closing the receiver
	 * stream is still attempted.
	 */
	public void closeStreams() {
		try{
			this.senderIS.close();
			this.senderResponse.addHeader("Connection", "close");
			this.senderResponse.writeHeaders();
			this.senderResponse.close();
		}
		catch(Exception e) {}
		try{this.receiverOS.close();}
		catch(Exception e) {}
	}

	/**
	 * Identifies the receiver by its TO headers and the sender by its FROM headers, both read from
	 * request headers rather than the data maps.
	 */
	public void abort() {
		try{FederatedTransferImpl.sendAbortMesg(this.receiverRequest.getHeader(IUser.TO),
				this.receiverRequest.getHeader(IUser.DEVICEIDTO),
				this.receiverRequest.getHeader(IUser.TXNID));}
		catch(Exception e1) {}
		try{FederatedTransferImpl.sendAbortMesg(this.senderRequest.getHeader(IUser.FROM),
				this.senderRequest.getHeader(IUser.DEVICEIDFROM),
				this.senderRequest.getHeader(IUser.TXNID));}
		catch(Exception e1) {}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// When xfer is still null, before run creates it, the first xfer call throws and the catch
		// appends "Xfer object is null" after the text built so far.
		try {
			int directTransfer = 0;
			// A WD or WP value parsing as true adds /WD after the sender address or /WP after the
			// receiver address.
			if((this.senderdata.get(Transfer.PROPS.WD.toString()) != null && Boolean.valueOf(this.senderdata.get(Transfer.PROPS.WD.toString()).toString()))) {directTransfer = 1;}
			int pushedDown = 0;
			if((this.senderdata.get(Transfer.PROPS.WP.toString()) != null && Boolean.valueOf(this.senderdata.get(Transfer.PROPS.WP.toString()).toString()))) {pushedDown = 1;}
			builder.append("FROM:");
			builder.append(this.senderdata.get(Transfer.PROPS.FROM.toString())).append("(")
			.append(this.senderRequest.getRemoteAddr()).append((directTransfer == 1 ? "/WD" : "")).append("/")
			.append(this.senderdata.get("SCLI")).append(")");
			builder.append(", TO:");
			builder.append(this.senderdata.get(Transfer.PROPS.TO.toString())).append("(")
			.append(this.receiverRequest.getRemoteAddr()).append((pushedDown == 1 ? "/WP" : "")).append("/")
			.append(this.senderdata.get("RCLI")).append(")");
			builder.append(", FILE:");builder.append(this.senderdata.get(Transfer.PROPS.FILENAME.toString()));
			builder.append(", XFERED:");builder.append(IOService.bytesToFriendlyString(this.xfer.getXfered(),2));
			builder.append(" of ");builder.append(IOService.bytesToFriendlyString(this.xfer.size,2));
			builder.append(", @:");builder.append(this.xfer == null ? "?" : (this.xfer.getKbPerSecondCurrent() + "/" + this.xfer.getKbPerSecondNet()));
			builder.append(", ETA:").append(this.xfer.getETA());
			builder.append(", xferid:").append(this.senderdata.get(IUser.TXNID));
		}
		catch(Throwable e) {builder.append(this.xfer == null ? "Xfer object is null" : this.xfer.toString());}
		return builder.toString();
	}
}
