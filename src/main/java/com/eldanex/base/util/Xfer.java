/*
 * Tracks one file transfer between two user/device endpoints: its identity, byte counts, timing,
 * speed, status and collected errors. The constructor derives the transfer key and id from the
 * endpoints, space and file ids. For a receive it points the file at a ".part" sibling and resumes
 * from that file's length. A transfer loop is expected to call setXferStarted, then addXfered for
 * each chunk, and finally setXferDone. addXfered updates counters and speed, publishes progress
 * events and may block under the throttle. setXferDone checks the byte count, sets the final
 * status and renames the ".part" file. Throttle settings are static, so they apply to every
 * instance at once.
 */
package com.eldanex.base.util;

import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.EventService;
import com.eldanex.base.service.FileService;
import com.eldanex.base.service.FileTransferService;
import com.eldanex.base.service.IErrors;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IOService;
import com.eldanex.base.service.IVersion;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.MessageService;

import java.io.File;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class Xfer {

	/**
	 * Binary multiples; the speed fields divide by KILOBYTES, so "kilo" here means 1024.
	 */
	public static final long KILOBYTES = 1024;
	public static final long MEGABYTES = KILOBYTES * 1024;

	public final String from;
	public final String to;
	public final String subject;
	public final String filename;
	public final String fileid;
	public final String spaceid;

	public final String fromDeviceID;
	public final String toDeviceID;
	public final String fromName;
	public final String toName;

	public String xferid;
	public final long size;
	/**
	 * Bytes already present before this session; net speed counts only the bytes beyond it.
	 */
	public long offset = 0;
	public byte status;
	public byte originalStatus;
	public boolean isLANSend = false;
	private boolean isWP = false;
	private boolean isWD = false;

	public String contactIP;
	public String selfIP;
	public String contactClient;

	public final String keySeed;
	public File file;

	private long startTime = System.nanoTime();
	private long elapsedInNanos = 0;
	private long yield_ctr = System.currentTimeMillis();
	/**
	 * Running total including offset, compared with size in setXferDone; xfered_session counts
	 * only this session.
	 */
	private long xfered = 0;
	private long xfered_session = 0;
	private long xfered_compressed;

	public double timetaken = 0;
	public double perc = 0;
	public double speedBytesPerSecondNet = 0;
	public double speedBytesPerSecondCurr = 0;
	double speedKiloBytesPerSecondNet = 0;
	double speedKiloBytesPerSecondCurr = 0;
	public String eta = "0";

	private boolean done = false;
	public boolean useChunking = false;
	/**
	 * Minimum number of milliseconds between progress events published from addXfered.
	 */
	static final long YIELD_AFTER = 6000;
	public boolean publishEvents = true;

	public long st = System.currentTimeMillis();
	public long et = 0;

	public Date finishTime;

	private int compression;
	private boolean isENC = false;

	private List<Throwable> errors = new LinkedList<Throwable>();
	private IVersion.RECEIVEFILEEXISTPOLICY policy = IVersion.RECEIVEFILEEXISTPOLICY.OVERWRITE;

	private static int maxBytesPerSec = 12800;
	private static int maxKiloBitsPerSec = maxBytesPerSec;
	/**
	 * Shared by every instance, so setThrottle changes the limit for all transfers in the process.
	 */
	private static boolean throttle = false;

	private static final double NANOS_IN_ONE_SEC = TimeUnit.SECONDS.toNanos(1);

	public int interruptedCount = 0;

	public String urlSelfGet;
	public String urlPeerSend;

	public String ep;

	public boolean sendMesg = false;

	public String parentSpaceId;

	public Xfer(String from, String fromDeviceId, String fromName, String to, String toDeviceId, String toName, String subject, String spaceid, String fileid, File file, long size, long offset, byte status, boolean isEnc, int compression, IVersion.RECEIVEFILEEXISTPOLICY policy) {
		this(from, fromDeviceId, fromName, to, toDeviceId, toName, subject, spaceid, fileid, file, size, offset, status, isEnc, compression);
		this.policy = policy;
	}

	public Xfer(String from, String fromDeviceId, String fromName, String to, String toDeviceId, String toName, String subject, String spaceid, String fileid, File file, long size, long offset, byte status, boolean isEnc, int compression) {
		this.subject = subject;
		this.from = from;
		this.to = to;
		this.spaceid = spaceid;
		this.fileid = fileid;
		this.status = status;
		this.originalStatus = status;
		this.keySeed = FileTransferService.createXferKEY(from, fromDeviceId, to, toDeviceId, spaceid, fileid);
		this.xferid = FileTransferService.createTXNID(from, fromDeviceId, to, toDeviceId, spaceid, fileid);
		this.fromDeviceID = fromDeviceId;
		this.toDeviceID = toDeviceId;
		this.fromName = fromName;
		this.toName = toName;
		this.filename = file.getName();
		this.size = size;
		// Receives write to "<name>.part" beside the target and resume from its current length.
		// deleteInvalidFile then resets a part file that is empty or already at least size bytes.
		// With size 1000, a 400-byte part resumes at 400, while a 1000-byte part restarts at 0.
		if (status == IFile.FILE_STATUS_RECEIVING || status == IFile.FILE_STATUS_PENDING_RECEIVE) {
			this.file = new File(file.getParent(), filename + ".part");
			this.offset = this.file.length();
			deleteInvalidFile();
		}
		else {
			this.file = file;
			this.offset = offset;
		}
		// Counts start at the resume point, so percentages include bytes from earlier sessions.
		xfered = this.offset;
		setEncrypted(isEnc);
		setCompression(compression);
	}

	long lastUpdated = System.nanoTime();
	private static final long SLEEP_DURATION_MS = 4000;

	public void addXfered(long byteCount) throws Exception {
		xfered += byteCount;
		xfered_session += byteCount;
		long diff = System.currentTimeMillis() - yield_ctr;
		try {
			long currentNow = System.nanoTime();
			// Current speed covers only the interval since the previous call: 65536 bytes over 0.5
			// s gives 131072 bytes/s.
			speedBytesPerSecondCurr = byteCount * NANOS_IN_ONE_SEC / (currentNow - lastUpdated);
			speedKiloBytesPerSecondCurr = speedBytesPerSecondCurr / KILOBYTES;
			lastUpdated = currentNow;
		}
		catch (Exception ex) {
		}
		updateBandwidth();
		// Progress events go out at most once per YIELD_AFTER, however many chunks arrive in
		// between.
		if (diff >= YIELD_AFTER) {
			if (publishEvents) {
				EventService.publish(IEvent.EVENT.XFERPROGRESSCHANGED, this);
			}
			yield_ctr = System.currentTimeMillis();
		}
		// Runs last so the counters are already up to date when the caller may be blocked.
		throttle();
	}

	public void setXferStarted() {
		startTime = System.nanoTime();
		if (publishEvents) {
			EventService.publish(IEvent.EVENT.XFERSTARTED, this);
		}
	}

	/**
	 * Order matters: speed and elapsed time are computed while done is still false, and setting
	 * done then freezes them so later getters return the final values.
	 */
	public void setXferDone() {
		et = System.currentTimeMillis();
		finishTime = new Date();
		updateBandwidth();
		getKbPerSecondNet();
		done = true;
		speedBytesPerSecondCurr = speedBytesPerSecondNet;
		speedKiloBytesPerSecondCurr = speedKiloBytesPerSecondNet;
		getPercentComplete();
		getETA();

		// A count that differs from size in either direction marks the transfer failed and throws.
		// setStatusFailed maps only SENDING and RECEIVING, so pending statuses stay as they are.
		if (xfered < size) {
			setStatusFailed();
			throw new RuntimeException(IErrors.CODE.TRANSFER_INTERRUPTED_INCOMPLETE.name());
		}
		else if (xfered > size) {
			setStatusFailed();
			throw new RuntimeException(IErrors.CODE.TRANSFER_INTERRUPTED_EXCESS.name());
		}
		else if (xfered == size) {
			if (status == IFile.FILE_STATUS_PENDING_RECEIVE || status == IFile.FILE_STATUS_RECEIVING) {
				status = IFile.FILE_STATUS_RECEIVED;
			}
			else if (status == IFile.FILE_STATUS_PENDING_SEND || status == IFile.FILE_STATUS_SENDING) {
				status = IFile.FILE_STATUS_SENT;
			}
		}

		// Only a completed receive still on its ".part" file is moved to the real name, after the
		// version policy has handled any existing file there.
		if (status == IFile.FILE_STATUS_RECEIVED) {
			if (this.file.getName().endsWith(".part")) {
				File targetFile;
				DownloadService.applyVersionControlPolicy((targetFile = new File(this.file.getParent(), filename)), policy);
				if (!this.file.renameTo(targetFile)) {
					status = IFile.FILE_STATUS_RECEIVE_FAILED;
					throw new RuntimeException("Unable to rename " + this.file.getAbsolutePath() + " to " + targetFile.getAbsolutePath());
				}
				this.file = targetFile;
			}
		}
	}

	public void setStatusFailed() {
		if (status == IFile.FILE_STATUS_SENDING) {
			status = IFile.FILE_STATUS_SEND_FAILED;
		}
		else if (status == IFile.FILE_STATUS_RECEIVING) {
			status = IFile.FILE_STATUS_RECEIVE_FAILED;
		}
	}
	
	/**
	 * Returns kilobits per second, which is kilobytes shifted left by 3 (times 8). For example,
	 * 100000 bytes over 2 s gives 48.8 KB/s, truncated to 48 and returned as 384. After done, the
	 * frozen value is returned.
	 */
	public int getKbPerSecondNet() {
		if (!done) {
			double elapsedInNanos = System.nanoTime() - startTime;
			speedBytesPerSecondNet = (xfered - offset) * NANOS_IN_ONE_SEC / elapsedInNanos;
			speedKiloBytesPerSecondNet = speedBytesPerSecondNet / KILOBYTES;
		}
		return Double.valueOf(speedKiloBytesPerSecondNet).intValue() << 3;
	}

	/**
	 * Uses the same unit as getKbPerSecondNet, but is based on the last chunk only.
	 */
	public int getKbPerSecondCurrent() {
		if (done) {
			return getKbPerSecondNet();
		}
		return Double.valueOf(speedKiloBytesPerSecondCurr).intValue() << 3;
	}

	private void updateBandwidth() {
		if (!done) {
			elapsedInNanos = System.nanoTime() - startTime;
		}
	}

	public long getXfered() {
		return xfered;
	}

	public String getXferedSize() {
		if (size == xfered) {
			return IOService.bytesToFriendlyString(size);
		}
		return IOService.bytesToFriendlyString(xfered) + " of " + IOService.bytesToFriendlyString(size);
	}

	/**
	 * 250 of 1000 bytes gives 25.0; equal counts give 100, even when size is 0.
	 */
	public double getPercentComplete() {
		try {
			if (xfered == size) {
				perc = 100;
			}
			else {
				perc = 100.0 * xfered / size;
			}
		}
		catch (Throwable t1) {
		}
		return perc;
	}

	/**
	 * Uses the current chunk speed; when that speed is not positive, the previous eta string is
	 * returned unchanged.
	 */
	public String getETA() {
		if (done) {
			eta = "0";
		}
		else {
			try {
				if (getTimeTaken() == 0) {
					eta = "0";
				}
				else if (xfered < size) {
					double timeLeft = 0;
					if ((timeLeft = (size - xfered) / speedBytesPerSecondCurr) > 0) {
						// For 3725 seconds left, mins is 5, hours 2 and days 1, formatted as "1h
						// 2m 5s"; any zero part is omitted.
						int mins = (int) (timeLeft % 60);
						int hours = (int) (timeLeft % 3600) / 60;
						int days = (int) (timeLeft / 3600);

						eta = (days > 0 ? days + "h " : "") + (hours > 0 ? hours + "m " : "") + (mins > 0 ? mins + "s" : "");
					}
				}
			}
			catch (Throwable t) {
				return "?";
			}
		}
		return eta;
	}

	public long getTimeTaken() {
		return TimeUnit.NANOSECONDS.toSeconds(elapsedInNanos);
	}

	public long getLastUpdatedTimeInMillis() {
		return TimeUnit.NANOSECONDS.toMillis(startTime);
	}

	/**
	 * Case-insensitive on xferid to match equals. setWebPickup and setWebDrop replace xferid,
	 * which changes the hash of an instance already stored in a hash-based collection.
	 */
	@Override
	public int hashCode() {
		return xferid.toLowerCase(Locale.ROOT).hashCode();
	}

	@Override
	public boolean equals(Object object) {
		if (object instanceof Xfer) {
			return xferid.equalsIgnoreCase(Xfer.class.cast(object).xferid);
		}
		return super.equals(object);
	}

	/**
	 * Adopts the given id and turns off encryption and compression for this transfer.
	 */
	public void setWebPickup(String xferId) {
		isWP = true;
		xferid = xferId;
		isENC = false;
		compression = 0;
	}

	public boolean getIsWebPickup() {
		return isWP;
	}

	/**
	 * Discards any partial file so the drop starts from byte 0, and takes a fresh random id in
	 * place of the derived one.
	 */
	public void setWebDrop() {
		isWD = true;
		if (offset > 0) {
			FileService.deleteFile(file);
			offset = 0;
			xfered = 0;
		}
		xferid = UUID.randomUUID().toString();
		isENC = false;
		compression = 0;
	}

	public boolean getIsWebDrop() {
		return isWD;
	}

	public void setCompression(int compression) {
		this.compression = compression;
	}

	public int getCompression() {
		return compression;
	}

	public void setEncrypted(boolean isEnc) {
		this.isENC = isEnc;
	}

	public boolean isEncrypted() {
		return isENC;
	}

	public int getThrottle() {
		return throttle ? maxKiloBitsPerSec : 0;
	}

	/**
	 * Rejects limits under 32 kilobits only when enabling; disabling keeps the previous limit. A
	 * limit of 256 kilobits gives maxBytesPerSec 32768.
	 */
	public static void setThrottle(boolean doThrottle, int kiloBitsPerSec) throws Exception {
		if (doThrottle && kiloBitsPerSec < 32) {
			throw new Exception("Throttle cannot be less than 32 kilobits.");
		}
		throttle = doThrottle;
		if (throttle) {
			maxKiloBitsPerSec = kiloBitsPerSec;
			maxBytesPerSec = maxKiloBitsPerSec * 1024 / 8;
		}
	}

	/**
	 * Sleeps in 4-second steps while the net rate exceeds the limit. It returns once the rate
	 * drops, or after 15 sleeps (60 seconds), so one call blocks for at most about a minute. An
	 * interrupted sleep does not count toward that total.
	 */
	private void throttle() {
		if (throttle) {
			long sleep = 0;
			while (getKbPerSecondNet() > maxKiloBitsPerSec) {
				try {
					Thread.currentThread().sleep(SLEEP_DURATION_MS);
					sleep += SLEEP_DURATION_MS;
					if ((sleep + 5000) < 65000) {
						continue;
					}
					return;
				}
				catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Also called from the constructor, where offset has just been set from the same file's
	 * length.
	 */
	public void deleteInvalidFile() {
		try {
			if (file != null && file.exists()) {
				if (file.length() == 0 || file.length() >= size) {
					FileService.deleteFile(file);
					offset = 0;
				}
			}
		}
		catch (Exception ex) {
		}
	}

	@Override
	public String toString() {
		return getTransferDetails();
	}

	/**
	 * Names the sender for receive statuses and the recipient for all others.
	 */
	public String getSummary() {
		StringBuilder sb = new StringBuilder();
		if (status == IFile.FILE_STATUS_RECEIVED || status == IFile.FILE_STATUS_RECEIVING || status == IFile.FILE_STATUS_PENDING_RECEIVE || status == IFile.FILE_STATUS_RECEIVE_FAILED) {
			sb.append(from).append("#").append(fromDeviceID);
		}
		else {
			sb.append(to).append("#").append(toDeviceID);
		}
		sb.append(", file:").append(file.getAbsolutePath());
		sb.append(", subject:" + subject);
		sb.append(", xfered:").append(xfered).append(" of ").append(size);
		return sb.toString();
	}

	public String getThreadName() {
		return "F:" + from + ",T:" + to + ",F:" + filename + ",S:" + subject;
	}

	public boolean isDone() {
		return done;
	}

	public String getSendKey() {
		return MessageService.getMessageKey(toDeviceID);
	}

	public String getRecvKey() {
		return MessageService.getMessageKey(toDeviceID);
	}

	public long getXferedSession() {
		return xfered_session;
	}

	/**
	 * Any positive compression level counts as compressed.
	 */
	public boolean isCompressed() {
		if (compression > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Falls back to the raw total when compression is off.
	 */
	public long getXferedCompressed() {
		if (isCompressed()) {
			return xfered_compressed;
		}
		return xfered;
	}

	public void setXferedCompressed(long xfered_compressed) {
		this.xfered_compressed = xfered_compressed;
	}

	/**
	 * Gives the share of this session's bytes saved: 1000 session bytes sent as 600 gives 40.0.
	 */
	public double getPercentCompressed() {
		double perc = 0;
		try {
			perc = 100.0 * (xfered_session - xfered_compressed) / xfered_session;
		}
		catch (Throwable t1) {
		}
		return perc;
	}

	public void setXfered(long xfered) {
		this.xfered = xfered;
	}

	public void setDone() {
		done = true;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setTimetaken(long timetaken) {
		elapsedInNanos = timetaken;
	}

	public double getKiloBytesPerSecondNet() {
		return speedKiloBytesPerSecondNet;
	}

	public void setKiloBytesPerSecondNet(double speedKiloBytesPerSecondNet) {
		this.speedKiloBytesPerSecondNet = speedKiloBytesPerSecondNet;
	}

	/**
	 * XferException entries go to the front so getError lists coded failures first; an error
	 * already present by equals is skipped.
	 */
	public void addException(Throwable t) {
		if (!errors.contains(t)) {
			if (t instanceof XferException) {
				errors.add(0, t);
			}
			else {
				errors.add(t);
			}
		}
	}

	/**
	 * Lists every error's messages, then every error's trace (passing 3 to getStackTrace),
	 * numbering each list from 1.
	 */
	public String getError() {
		int counter = 1;
		StringBuilder sb = new StringBuilder();
		sb.append("\nDetails:");
		for (Throwable err : errors) {
			sb.append(counter++).append(": [").append(LogService.getAllMessages(err)).append("] ");
		}
		counter = 1;
		sb.append("\nTrace:");
		for (Throwable err : errors) {
			sb.append(counter++).append(": [").append(LogService.getStackTrace(err, 3)).append("] ");
		}
		return sb.toString();
	}

	public String getTransferDetails() {
		StringBuilder sb = new StringBuilder();
		sb.append("Transfer details.");
		// Any status outside the four send statuses is reported as Receive.
		sb.append(" Type: ").append(status == IFile.FILE_STATUS_PENDING_SEND || status == IFile.FILE_STATUS_SENDING || status == IFile.FILE_STATUS_SENT || status == IFile.FILE_STATUS_SEND_FAILED ? "Send" : "Receive");
		sb.append(", From: ").append(fromName).append(":").append(from).append(":").append(fromDeviceID);
		sb.append(", To: ").append(toName).append(":").append(to).append(":").append(toDeviceID);
		sb.append(", Subject: ").append(subject);
		sb.append(", File: ").append(file.getAbsolutePath());
		sb.append(", SID: ").append(spaceid);
		sb.append(", FID: ").append(fileid);
		sb.append(", LastModified: ").append(file.lastModified());
		sb.append(", Offset: ").append(offset);
		sb.append(", Xfered.session: ").append(getXferedSession()).append(", Xfered.net: ").append(getXfered()).append(" of Total: ").append(size);
		sb.append(", Compression: ").append(getCompression());
		sb.append(", Encrypted: ").append(isEncrypted());
		sb.append(", MaxKiloPerSec: ").append(throttle ? maxKiloBitsPerSec : "UL");
		sb.append(", NetKiloBitsPerSec: ").append(getKbPerSecondNet());
		sb.append(", Time: ").append(getTimeTaken());
		return sb.toString();
	}
}
