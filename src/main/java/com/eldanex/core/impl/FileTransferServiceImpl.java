/*
 * Moves files between this device and peer devices and keeps a registry of the transfers that are
 * running now. Incoming work starts at receive, which checks license, monthly quota, the transfer
 * switch and peer presence. It then runs background pullers that page through pending receives,
 * build each Xfer with getReceiveXfer and fetch it in receiveXfer. Outgoing work enters through
 * the sendFile and sendFileDirect overloads, which validate, apply per-space encryption and
 * compression options, and stream the file either to a peer URL on a pool thread or into a
 * caller's stream. Transfers that go ahead are added to activeXfers before data moves and removed
 * in a finally block, and most outcomes are reported to the files service handlers.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.EventService;
import com.eldanex.base.service.FileService;
import com.eldanex.base.service.IErrors;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ILicense;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IOService;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.IVersion;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.service.SchedulerService;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.NoNextPageException;
import com.eldanex.base.util.TaskFloodExecutionGuard;
import com.eldanex.base.util.Xfer;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IFileTransferService;
import com.eldanex.core.service.IService;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

/**
 * Instances share one static executor, so every instance posts its background work to the pool
 * created by the most recent constructor call; the two collections below track only this
 * instance's work.
 */
public final class FileTransferServiceImpl implements IFileTransferService {
	/**
	 * Holds keys of running background work: "ah" plus deviceid and "xf" plus deviceid for the two
	 * pullers started by receive, and the bare deviceid that isInProgress checks and
	 * receiveFileDirect clears. Because add returns false for a key already present, it also
	 * serves as a once-only guard per key.
	 */
	private Collection<String> inProgressKeys = Collections
			.synchronizedCollection(new HashSet<String>());

	/**
	 * Transfers currently moving data. Membership and duplicate checks rely on Xfer's equals, and
	 * every iteration is done under the list's own monitor, as a synchronizedList requires.
	 */
	private final List<Xfer> activeXfers = Collections
			.synchronizedList(new LinkedList<Xfer>());

	/**
	 * Static and reassigned by each constructor, so shutdownExecutor stops only the pool created
	 * last.
	 */
	private static ExecutorService executor;
	IService service;

	/**
	 * Counts transfers that receiveXfer completed successfully; it is only ever incremented.
	 */
	private AtomicLong receivedCount = new AtomicLong(0);

	/**
	 * Interrupts running pool tasks and drops queued ones. Any exception is swallowed, including
	 * the NullPointerException raised when no instance has created the pool yet.
	 */
	public static void shutdownExecutor() {
		try {
			executor.shutdownNow();
		} catch (Exception ignore) {
		}
		;
	}

	public FileTransferServiceImpl(IService service) {
		this.service = service;
		// Each construction creates a new unbounded cached pool and replaces the static reference
		// to the previous one.
		executor = Executors.newCachedThreadPool();
	}

	@Override
	public final int getXfersInProgress() {
		int count = 0;
		try {
			// Reads the size under the list monitor; if anything fails, the method returns 0.
			synchronized (activeXfers) {
				count = activeXfers.size();
			}
		} catch (Exception ignore) {
		}
		;
		return count;
	}

	@Override
	public final boolean isXferInProgress(final Xfer xfer) {
		boolean inProgress = false;
		try {
			synchronized (activeXfers) {
				// Uses Xfer's equality, so a newly built Xfer that equals a registered one counts
				// as in progress. The send and receive paths rely on this to refuse duplicate
				// work.
				inProgress = activeXfers.contains(xfer);
			}
		} catch (Exception ignore) {
		}
		;
		return inProgress;
	}

	@Override
	public final void addXfer(final Xfer xfer) {
		synchronized (activeXfers) {
			try {
				// The contains check keeps the list free of duplicates, so sendFileToPeer can add
				// an Xfer that sendFile already registered without creating a second entry.
				if (!activeXfers.contains(xfer))
					activeXfers.add(xfer);
			} catch (Exception ignore) {
			}
			;
		}
	}

	@Override
	public final void removeXfer(final Xfer xfer) {
		synchronized (activeXfers) {
			try {
				// Removes only the first entry equal to the argument; an absent Xfer leaves the
				// list unchanged.
				activeXfers.remove(xfer);
			} catch (Exception ignore) {
			}
			;
		}
	}

	@Override
	public final void removeXfer(final String xferId) {
		synchronized (activeXfers) {
			Xfer xfer = null;
			try {
				// Matches ids case-insensitively and removes only the first match. An unknown id,
				// or an exception during the scan, leaves the list as it was.
				for (Xfer x : activeXfers) {
					if (x.xferid.equalsIgnoreCase(xferId)) {
						xfer = x;
						break;
					}
				}
				if (xfer != null)
					activeXfers.remove(xfer);
			} catch (Exception ignore) {
			}
			;
		}
	}

	@Override
	public final boolean isInProgress(final String deviceid) {
		synchronized (inProgressKeys) {
			// Checks only the bare deviceid key, not the "ah" and "xf" prefixed keys that receive
			// adds.
			return inProgressKeys.contains(deviceid);
		}
	}

	public final void removeInProgress(final String key) {
		synchronized (inProgressKeys) {
			try {
				inProgressKeys.remove(key);
			} catch (Exception ignore) {
			}
			;
		}
	}

	private void addInProgress(final String key) {
		synchronized (inProgressKeys) {
			try {
				inProgressKeys.add(key);
			} catch (Exception ignore) {
			}
			;
		}
	}

	@Override
	public final boolean isSendInProgress(final String deviceid) {
		boolean inProgress = false;
		synchronized (activeXfers) {
			// Returns true only if some transfer targets this device (compared case-insensitively)
			// and is still in the SENDING status; sent or failed entries that linger in the list
			// do not count. An entry that throws during the comparison, for example one with a
			// null toDeviceID, is skipped.
			for (final Xfer xfer : activeXfers) {
				try {
					if (xfer.toDeviceID.equalsIgnoreCase(deviceid)
							&& xfer.status == (IFile.FILE_STATUS_SENDING)) {
						inProgress = true;
						break;
					}
				} catch (Exception ignore) {
				}
				;
			}
			return inProgress;
		}
	}

	@Override
	public final void receive(final String userid, final String deviceid) {
		// The combined user and device key is used only in the worker thread names.
		final String key = userid + "#" + deviceid;

		// ignore if coming from self.
		if (userid.equalsIgnoreCase(service.getUserService().getSelfID())
				&& service.getNetworkService().getSelfDeviceID()
						.equalsIgnoreCase(deviceid))
			return;

		// The gates run in a fixed order: self, license, quota, the user transfer switch, and
		// online presence. Each failing gate returns before any puller thread is started.
		if (!service
				.getLicenseService()
				.hasAppLicense(ILicense.APPS_LICENSE.FileSharing.name())) {
			service.getLicenseService().logNoLicenseError(
					ILicense.APPS_LICENSE.FileSharing.name());
			return;
		}

		if (!isWithinMonthlyQuota(userid, deviceid)) {
			LogService.log("Cannot receive due to quota limit", Level.SEVERE);
			return;
		}

		if (!service.getUserService().allowTransfers()) {
			LogService.log("transfers stopped. is manually diabled?"
					+ service.getUserService().allowTransfers(), Level.SEVERE);
			return;
		}

		if (!service.getContactsService().isOnline(userid, deviceid)) {
			LogService.log(">> not receiving because user is offline:" + userid
					+ "#" + deviceid, Level.WARNING);
			return;
		}

		final String ahKey = "ah" + deviceid;
		// add returns false while the key is present, so at most one puller of this kind runs per
		// device id, whatever the user. The finally block releases the key when the puller ends,
		// which lets a later receive call start another.
		if (inProgressKeys.add(ahKey)) {
			Runnable runnable = new Runnable() {
				@Override
				public final void run() {
					final String oldThreadName = Thread.currentThread()
							.getName();
					try {
						Thread.currentThread().setName("B.FT.RCV:1" + key);
						// This puller passes 1 as the zip argument, and the second puller passes
						// 0. The two kinds of pending receive are therefore pulled in parallel on
						// separate pool threads.
						pullPendingReceives(1, userid, deviceid);
					} catch (Exception ignore) {
					} finally {
						// Runs even when the pull throws, so a failed pull never blocks later
						// pulls for this device. Exceptions from the pull are swallowed here.
						removeInProgress(ahKey);
						Thread.currentThread().setName(oldThreadName);
					}
				}
			};
			executor.execute(runnable);
		}

		final String xfKey = "xf" + deviceid;
		if (inProgressKeys.add(xfKey)) {
			Runnable runnable = new Runnable() {
				@Override
				public final void run() {
					final String oldThreadName = Thread.currentThread()
							.getName();
					try {
						Thread.currentThread().setName("B.FT.RCV:0" + key);
						pullPendingReceives(0, userid, deviceid);
					} catch (Exception ignore) {
					} finally {
						removeInProgress(xfKey);
						Thread.currentThread().setName(oldThreadName);
					}
				}
			};
			executor.execute(runnable);
		}
	}

	/**
	 * Registers the Xfer, optionally asks the sender to push the file, then pulls it from the
	 * self-get URL through NetworkService.receive. It returns true on success. On any failure it
	 * marks the Xfer RECEIVE_FAILED, records the exception, notifies the files service and
	 * rethrows, so callers never receive false.
	 */
	private boolean receiveXfer(String userid, String deviceid, Xfer xfer)
			throws Exception {
		System.currentTimeMillis();
		StringBuilder err = new StringBuilder();
		err.append(userid).append("#").append(deviceid);

		Thread.currentThread().setName("B.RCV:" + xfer.getThreadName());
		xfer.contactIP = service.getContactsService().getDeviceProperty(userid,
				deviceid, INetwork.EXTERNALIP);
		xfer.selfIP = service.getNetworkService().getSelfExternalIP();
		StringBuilder selfGetUrl = new StringBuilder();
		StringBuilder peerSendUrl = new StringBuilder();

		// The same session id goes both into the MSG_SENDFILE message and into the pull's URL
		// parameters.
		String sessionID = UUID.randomUUID().toString();

		PeerEndpoint ep = new PeerEndpoint(service, userid, deviceid);
		xfer.ep = ep.toString();
		try {
			addXfer(xfer);

			// When the endpoint requires it, sends the sender a MSG_SENDFILE XML message. The
			// message carries the peer-send URL, the ids, the resume offset, and this side's IP,
			// encryption and compression settings.
			if (ep.ftSendMesg) {
				peerSendUrl.append(ep.getReceiveURLPeerSend());
				StringBuilder mp = new StringBuilder();

				mp.append(XMLUtil.xmlTag(ISpace.SPACEID, xfer.spaceid));
				mp.append(XMLUtil.xmlTag(IFile.FILEID, xfer.fileid));
				mp.append(XMLUtil.xmlTag(IFile.URI, peerSendUrl.toString()));
				mp.append(XMLUtil.xmlTag(IUser.TXNID, xfer.xferid));
				mp.append(XMLUtil.xmlTag(IUser.OFFSET,
						Long.toString(xfer.offset)));
				mp.append(XMLUtil.xmlTag(IUser.CLIENT, service
						.getNetworkService().getClientOS()));
				mp.append(XMLUtil.xmlTag(IUser.FROM, xfer.from));
				mp.append(XMLUtil.xmlTag(IUser.DEVICEIDFROM, xfer.fromDeviceID));
				mp.append(XMLUtil.xmlTag(IUser.TO, xfer.to));
				mp.append(XMLUtil.xmlTag(IUser.DEVICEIDTO, xfer.toDeviceID));
				mp.append(XMLUtil.xmlTag(INetwork.IP, service
						.getNetworkService().getSelfExternalIP()));
				mp.append(XMLUtil.xmlTag(INetwork.ENCRYPTED,
						Boolean.toString(xfer.isEncrypted())));
				mp.append(XMLUtil.xmlTag(INetwork.COMPRESSION,
						Integer.toString(xfer.getCompression())));
				mp.append(XMLUtil.xmlTag(INetwork.SESSIONID, sessionID));

				xfer.sendMesg = true;
				xfer.urlPeerSend = peerSendUrl.toString();
				service.getMessageService().sendMessage(xfer.from,
						xfer.fromDeviceID, IMessage.MSG_SENDFILE, mp.toString());
			}

			selfGetUrl.append(ep.getReceiveURLSelfGet());
			Map<String, String> urlParams = new HashMap<String, String>();
			urlParams.put(IUser.TXNID, xfer.xferid);
			urlParams.put(ISpace.TYPE, "RCV");
			urlParams.put(IUser.FROM, xfer.from);
			urlParams.put(IUser.DEVICEIDFROM, xfer.fromDeviceID);
			urlParams.put(IUser.TO, xfer.to);
			urlParams.put(IUser.DEVICEIDTO, xfer.toDeviceID);
			urlParams.put(IFile.SIZE, Long.toString(xfer.size));
			urlParams.put(IUser.OFFSET, Long.toString(xfer.offset));

			// Only the filename and subject are URL-encoded here, as UTF-8; the other values go in
			// unencoded.
			urlParams.put(IFile.FILENAME,
					URLEncoder.encode(xfer.filename, "UTF-8"));
			urlParams.put(ISpace.SUBJECT,
					URLEncoder.encode(xfer.subject, "UTF-8"));

			urlParams.put(ISpace.SPACEID, xfer.spaceid);
			urlParams.put(IFile.FILEID, xfer.fileid);
			urlParams.put(INetwork.ENCRYPTED, Boolean.toString(xfer.isEncrypted()));
			urlParams.put(INetwork.COMPRESSION, Integer.toString(xfer.getCompression()));

			urlParams.put(IUser.CLIENT, service.getNetworkService()
					.getClientOS());
			urlParams.put(IUser.DEVICETYPE, service.getUserService()
					.getDeviceType());
			urlParams.put(INetwork.SESSIONID, sessionID);

			xfer.urlSelfGet = selfGetUrl.toString();

			// Blocks until the receive ends. The status is set to RECEIVED only when this call
			// returns normally.
			NetworkService.receive(xfer, selfGetUrl.toString(), urlParams);
			xfer.status = IFile.FILE_STATUS_RECEIVED;
			service.getFilesService().handleFileReceived(xfer);

			receivedCount.incrementAndGet();
		} catch (Throwable e) {
			xfer.status = IFile.FILE_STATUS_RECEIVE_FAILED;
			xfer.addException(e);
			service.getFilesService().handleFileReceiveFailed(xfer);
			throw e;
		} finally {
			// Sets a fixed name rather than restoring the old one; the runnable in receive
			// restores the pool thread's original name afterwards.
			Thread.currentThread().setName("B.RCV");
			removeXfer(xfer);
		}
		return true;
	}

	/**
	 * Asks SchedulerService whether the space's sync cron expression fires now. If reading the
	 * option or evaluating it throws, the result stays true and the transfer goes ahead.
	 */
	private boolean isSyncDue(final Xfer xfer) {
		boolean ret = true;
		try {
			final String cron = service
					.getSpaceService()
					.getSpaceOption(xfer.spaceid, "SPACE_OPTION_SYNC_CRON_EXPRESSION");
			ret = SchedulerService.runNow(cron);
		} catch (Exception ignore) {
		}
		return ret;
	}

	private boolean isWithinMonthlyQuota(String userid, String deviceid) {
		boolean ret = true;
		try {
			// A limit of zero or less, including the default of -1, means no monthly limit. Any
			// exception also lets the receive proceed.
			long MB = service.getPreferencesService()
					.getIntegerPref(
							IPreferences.DATA_IN_MAXUSAGE_PERMONTH, -1);
			if (MB > 0) {
				// Evaluates as (MB * 1020) << 10, because * binds tighter than <<. For example, MB
				// = 100 gives 102000 * 1024 = 104448000 bytes.
				long neededBytes = MB * 1020 << 10;
				long bytes = service
						.getFilesService()
						.getMonthlyDataUsage(userid, deviceid,
								Calendar.getInstance(),
								IFile.FILE_STATUS_RECEIVED);
				// If the bytes received from this user and device in the current calendar month
				// are at or above the limit, the receive is blocked.
				if (bytes >= neededBytes) {
					ret = false;
				}
			}
		} catch (Exception ignore) {
		}
		;
		return ret;
	}

	/**
	 * Returns true only when the space exists, the file record exists, the source file is on disk,
	 * and either private cloud mode is on or the license allows sending the remaining length minus
	 * offset. Every refusal path logs and calls TransferQueue.clearQueues. A missing record or
	 * missing source file also triggers a file-removed message at the end.
	 */
	private boolean canSendFile(final String toUserID,
			final String toDeviceID, final String spaceid,
			final String thumbfileid, final long offset) {
		boolean continueSend = false, removeFile = false, clearQueues = false;
		Map<String, String> space;
		if ((space = service.getSpaceService().getSpaceById(spaceid)) != null
				&& !space.isEmpty()) {
			try {
				Map<String, String> mFile = service.getFilesService().getFile(
						spaceid, thumbfileid);
				if (mFile == null || mFile.isEmpty()) {
					removeFile = true;
					throw new Exception("file is no longer shared");
				}
				File sourceFile = new File(mFile.get(IFile.URI));
				// A source file missing from disk is reported as FILE_NOT_FOUND. The file is then
				// deleted from the space and recorded as deleted before the send is refused.
				if (!sourceFile.exists()) {
					removeFile = true;
					service.getFilesService().handleError(spaceid, thumbfileid,
							service.getUserService().getSelfID(),
							service.getNetworkService().getSelfDeviceID(),
							toUserID, toDeviceID,
							IErrors.CODE.FILE_NOT_FOUND.name(),
							sourceFile.getAbsolutePath());
					service.getFilesService().deleteFile(spaceid, thumbfileid);
					service.getFilesService().addDeletedFile(spaceid,
							thumbfileid);
					throw new Exception("file does not exists:"
							+ sourceFile.getAbsolutePath());
				} else {
					if (service.getPrivateCloudService().isClient()
							|| service.getPrivateCloudService().isServer())
						continueSend = true;
					else {
						// Checks only the bytes still to send. For example, a 10 MB file resumed
						// at offset 4 MB asks the license about the remaining 6 MB.
						continueSend = service.getLicenseService()
								.checkCanSend(sourceFile.length() - offset);
						if (!continueSend) {
							throw new Exception(
									"no more license to send this size.");
						}
					}
				}
			} catch (Exception e) {
				StringBuilder err = new StringBuilder();
				err.append(">> unable to send file. to:").append(toUserID)
						.append("#").append(toDeviceID).append(", space:")
						.append(space.get(ISpace.SUBJECT)).append(", spaceid:")
						.append(spaceid).append(",file:").append(thumbfileid)
						.append(", err: ").append(e.getMessage());
				LogService.log(err.toString(), Level.SEVERE);

				continueSend = false;
				clearQueues = true;
			}
		} else {
			// Reached when the space lookup returned null or an empty map. The receiver is told
			// through MSG_SENDERSPACEREMOVED, and a failure to send that message is ignored.
			StringBuilder e = new StringBuilder();
			e.append(
					"unable to send file because it's containing message/rule has been deleted. user:")
					.append(toUserID).append("#").append(toDeviceID)
					.append(", spaceid:").append(spaceid).append(", fileid:")
					.append(thumbfileid);
			LogService.log(e.toString(), Level.SEVERE);
			clearQueues = true;
			StringBuilder mp = new StringBuilder();
			mp.append(XMLUtil.xmlTag(ISpace.SPACEID, spaceid));
			try {
				service.getMessageService().sendMessage(toUserID, toDeviceID,
						IMessage.MSG_SENDERSPACEREMOVED, mp.toString());
			} catch (Exception ignore) {
			}
		}
		if (clearQueues) {
			TransferQueue.clearQueues();
		}
		if (removeFile)
			service.getFilesService().sendMessageFileRemoved(spaceid,
					thumbfileid);
		return continueSend;
	}

	/**
	 * Receives a file whose bytes arrive on the given stream instead of being pulled. It creates
	 * the receiving space if it is missing and writes the stream into the local target on the
	 * calling thread. Failures are rethrown after marking the Xfer RECEIVE_FAILED.
	 */
	@Override
	public final void receiveFileDirect(final String userid,
			final String deviceid, final String subject,
			final String description, final String parentspaceid,
			final String spaceid, final String fileid, final String filename,
			final long size, final long offset, final InputStream is,
			final boolean isWebDrop, final String contactIP,
			final boolean isEncrypted, final int compression) throws Exception {
		boolean gotIt = true;
		// For web drops, gotIt starts false and is never set back to true, so the finally block
		// does not call receive afterwards. For other senders, a successful write triggers receive
		// so the next pending files are pulled.
		if (isWebDrop) {
			gotIt = false;
			try {
				// A quota shortfall publishes QUOTAFINISHED and returns without reading the
				// stream. If the license check itself throws, the drop proceeds.
				if (service.getLicenseService().getLicenseRemainingData() < (size - offset)) {
					EventService.publish(IEvent.EVENT.QUOTAFINISHED, "");
					return;
				}
			} catch (Exception ignore) {
			}
		}
		// An unknown space is created as a received space. A web drop takes the parent space's
		// owner, falling back to self, while other receives are owned by the sending user.
		if (service.getSpaceService().getSpaceById(spaceid).isEmpty()) {
			if (isWebDrop) {
				String owner = null;
				try {
					owner = service.getSpaceService()
							.getSpaceById(parentspaceid).get(ISpace.OWNER);
				} catch (Exception ignore) {
				}
				if (owner == null)
					owner = service.getUserService().getSelfID();
				service.getSpaceService().addSpace(parentspaceid, spaceid,
						owner, subject, description,
						ISpace.SPACE_TYPE_RECEIVED, (new Date()).getTime());
			} else {
				service.getSpaceService().addSpace(parentspaceid, spaceid,
						userid, subject, description,
						ISpace.SPACE_TYPE_RECEIVED, (new Date()).getTime());
			}
		}
		// A null Xfer, meaning the file is already complete locally, or a sync schedule that is
		// not due skips the entire block below, including its finally. The stream is then not read
		// here, and receive is not re-triggered.
		final Xfer xfer = getReceiveXfer(spaceid, subject, fileid, filename,
				size, userid, deviceid, isEncrypted, compression);
		if (xfer != null)
			xfer.parentSpaceId = parentspaceid;
		if (xfer != null && isSyncDue(xfer)) {
			boolean added = false;
			try {
				if (isWebDrop) {
					// Web drops are stored unencrypted and flagged so the files service can handle
					// them differently.
					xfer.setEncrypted(false);
					xfer.setWebDrop();
				}

				// On a duplicate, the method returns early. Since added is still false, the
				// finally block removes neither the running Xfer nor its stream; it only clears
				// the bare deviceid key.
				if (isXferInProgress(xfer)) {
					gotIt = false;
					return;
				} else {
					addXfer(xfer);
					added = true;
				}

				System.currentTimeMillis();

				xfer.contactIP = contactIP;
				xfer.selfIP = service.getNetworkService().getSelfExternalIP();
				// Uses the sender's offset, replacing the one that getReceiveXfer derived from the
				// local file length.
				xfer.offset = offset;
				// Registers the input stream under the xfer id, the same id that cancelTransfer
				// passes to NetworkService.close. The copy then uses the shared network buffer
				// settings.
				NetworkService.addIS(xfer.xferid, is);
				IOService.writeStreamtoFile(
						xfer,
						service.getNetworkService().getBuffer(),
						service.getNetworkService().getBufferCount(),
						is);
				xfer.status = IFile.FILE_STATUS_RECEIVED;

				service.getFilesService().handleFileReceivedDirect(xfer,
						contactIP, isWebDrop);
				// Marks both the parent space and the file's space as unread.
				service.getSpaceService().setRead(parentspaceid, false);
				service.getSpaceService().setRead(spaceid, false);
			} catch (Exception e) {
				gotIt = false;
				xfer.status = IFile.FILE_STATUS_RECEIVE_FAILED;
				xfer.addException(e);
				// Web-drop failures skip handleFileReceiveFailed but are still rethrown.
				if (!isWebDrop)
					service.getFilesService().handleFileReceiveFailed(xfer);
				throw e;
			} finally {
				if (added)
					removeXfer(xfer);
				try {
					if (added)
						NetworkService.removeStream(xfer.xferid);
					// Clears the bare deviceid key on every path that reaches this block. receive
					// is called again only after a successful non-web-drop write.
					removeInProgress(deviceid);
					if (gotIt)
						receive(userid, deviceid);
				} catch (Exception ignore) {
				}
			}
		}
	}

	/**
	 * Validates with canSendFile, builds a sending Xfer, registers it and hands the upload to the
	 * pool, so the caller returns before any bytes move. Nothing happens when validation fails or
	 * an equal Xfer is already active.
	 */
	@Override
	public final void sendFile(final String toUserID,
			final String toDeviceID, final String spaceid,
			final String thumbfileid, final long offset, final String urlPeerSend,
			final boolean isWebPickup, final String contactIP,
			final String contactClient, final String webPickupID, final String webaction,
			final String webactionParams, boolean isEncrypted, int compression) throws Exception {
		if (canSendFile(toUserID, toDeviceID, spaceid, thumbfileid, offset)) {
			final Map<String, String> space = service.getSpaceService()
					.getSpaceById(spaceid);
			final Map<String, String> mFile = service.getFilesService()
					.getFile(spaceid, thumbfileid);
			;
			final File sourceFile;
			final String _thumbfileid;
			
			// The "stn" action sends the shared file's thumbnail instead of the file. The
			// thumbnail's id is a name-based UUID of its absolute path, so the same thumbnail path
			// always yields the same id.
			if (webaction != null && webaction.equalsIgnoreCase("stn")) {
				final Map<String, String> ps = com.eldanex.base.util.Collections.paramsToMap(
						webactionParams, "/", ":");
				int width = -1, height = -1;
				try {
					width = Integer.parseInt(ps.get("w").toString());
				} catch (Exception ignore) {
				}
				try {
					height = Integer.parseInt(ps.get("h").toString());
				} catch (Exception ignore) {
				}
				
				sourceFile = DownloadService.getThumbnailFile(new File(service
						.getFilesService()
						.getFile(spaceid,
								mFile.get(IFile.FILEID))
						.get(IFile.URI)));
				_thumbfileid = UUID.nameUUIDFromBytes(
						sourceFile.getAbsolutePath().getBytes())
						.toString();
			} else {
				sourceFile = new File(
						mFile.get(IFile.URI));
				_thumbfileid = thumbfileid;
			}
			
			// Space options override the caller's encryption and compression flags when they are
			// set. A failed lookup or an unparsable compression keeps the caller's value, while
			// any encryption string other than "true" becomes false.
			try {
				String e = service.getSpaceService().getSpaceOption(spaceid, INetwork.ENCRYPTED);
				if (e != null && !e.isEmpty()) {
					isEncrypted = Boolean.parseBoolean(e);
				}
			} catch (Exception ignore) {}

			try {
				String c = service.getSpaceService().getSpaceOption(spaceid, INetwork.COMPRESSION);
				if (c != null && !c.isEmpty()) {
					compression = Integer.parseInt(c);
				}
			} catch (Exception ignore) {}
			
			final Xfer xfer = new Xfer(service.getUserService().getSelfID(),
					service.getNetworkService().getSelfDeviceID(), service
							.getContactsService().getFirstName(
									service.getUserService().getSelfID()),
					toUserID, toDeviceID, service.getContactsService()
							.getFirstName(toUserID), space.get(ISpace.SUBJECT),
					spaceid, _thumbfileid, sourceFile, sourceFile.length(),
					offset, IFile.FILE_STATUS_SENDING,
					isEncrypted, compression);
			
			// Web pickups are always sent unencrypted.
			if (isWebPickup) {
				xfer.setEncrypted(false);
				xfer.setWebPickup(webPickupID);
			}

			if (isXferInProgress(xfer))
				return;

			// Registered before the task starts, so a repeated call during the hand-off to the
			// pool is caught by isXferInProgress.
			addXfer(xfer);
			xfer.contactIP = contactIP;
			xfer.selfIP = service.getNetworkService().getSelfExternalIP();
			xfer.contactClient = contactClient;

			Runnable runnable = new Runnable() {
				@Override
				public final void run() {
					Thread.currentThread().setName(
							"B.SND:" + xfer.getThreadName());
					try {
						// Exceptions are swallowed because sendFileToPeer has already recorded and
						// reported them.
						sendFileToPeer(xfer, offset, urlPeerSend, webPickupID);
					} catch (Exception ignore) {
					}
				}
			};
			executor.execute(runnable);
		}
	}

	/**
	 * Uploads the file to the peer URL through NetworkService.send, describing the transfer in the
	 * request parameters. On success it stamps SENT and the end time, then calls handleFileSent
	 * when shouldNotifySender allows. On failure it marks SEND_FAILED, reports the failure and
	 * rethrows. The Xfer leaves the registry in every case.
	 */
	private void sendFileToPeer(final Xfer xfer, final long offset,
			final String urlPeerSend, final String webPickupID)
			throws Exception {
		try {
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			addXfer(xfer);

			Map<String, String> params = new HashMap<String, String>();
			if (webPickupID != null)
				params.put(IUser.TXNID, webPickupID);
			params.put(ISpace.TYPE, "SND");
			params.put(IUser.FROM, service.getUserService().getSelfID());
			params.put(IUser.DEVICEIDFROM, xfer.fromDeviceID);
			params.put(IUser.TO, xfer.to);
			params.put(IUser.DEVICEIDTO, xfer.toDeviceID);
			// SIZE is the file's length read at this moment, while OFFSET is where the peer
			// resumes.
			params.put(IFile.SIZE, Long.toString(xfer.file.length()));
			params.put(IUser.OFFSET, Long.toString(offset));
			params.put(IFile.FILENAME, URLEncoder.encode(xfer.filename, "UTF-8"));
			params.put(IFile.FILEID, xfer.fileid);
			params.put(ISpace.SUBJECT,
					URLEncoder.encode(xfer.subject, "UTF-8"));
			params.put(ISpace.SPACEID, xfer.spaceid);
			params.put(ISpace.PARENTSPACEID, xfer.parentSpaceId);
			params.put(IUser.WD, "false");
			// Timestamps are optional; if reading one fails, that parameter is left out and the
			// send continues.
			try {
				params.put(IFile.MODIFIED, Long.toString(xfer.file.lastModified()));
			} catch (Exception ignore) {
			}
			try {
				params.put(IFile.CREATED, Long.toString(FileService.getFileCreationTime(xfer.file)));
			} catch (Exception ignore) {
			}
			params.put(IUser.CLIENT, service.getNetworkService()
					.getClientOS());
			params.put(IUser.DEVICETYPE, service.getUserService().getDeviceType());
			xfer.urlPeerSend = urlPeerSend;
			PeerEndpoint ep = new PeerEndpoint(service, xfer.to, xfer.toDeviceID);
			xfer.ep = ep.toString();
									
			NetworkService.send(xfer, urlPeerSend, params);
			xfer.status = IFile.FILE_STATUS_SENT;
			xfer.et = System.currentTimeMillis();

			// When the peer will acknowledge receipt itself, the sent event is left to that
			// acknowledgement, except for web pickups.
			if (shouldNotifySender(xfer)) {
				service.getFilesService().handleFileSent(xfer, xfer.file);
			}
		} catch (Exception e) {
			xfer.status = IFile.FILE_STATUS_SEND_FAILED;
			xfer.addException(e);
			service.getFilesService().handleFileSendFailed(xfer);
			throw e;
		} finally {
			removeXfer(xfer);
		}
	}

	@Override
	public final void sendFileDirect(final String userid,
			final String deviceid, final String spaceid,
			final String fileid, final long offset,
			final OutputStream os, final boolean isWP,
			final String contactIP, final String contactClient, final String action,
			final String actionParams, boolean isEncrypted, int compression) throws Exception {
		// Writes the file into the caller's output stream on the calling thread, raised to maximum
		// priority for the duration of the call.
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

		// The thumbnail path ignores canSendFile, swallows every error, and returns without
		// reporting anything.
		if (action != null && action.equalsIgnoreCase("stn")) {
			try {
				sendThumbnail(userid, deviceid, spaceid, fileid, os, contactIP,
						actionParams);
			} catch (Exception ignore) {
			}
			return;
		}
		// A refused send throws here, whereas the pool-based sendFile overload just returns
		// silently.
		if (canSendFile(userid, deviceid, spaceid, fileid, offset)) {
			final Map<String, String> space = service.getSpaceService()
					.getSpaceById(spaceid);
			final Map<String, String> mFile = service.getFilesService()
					.getFile(spaceid, fileid);
			final File sourceFile = new File(
					mFile.get(IFile.URI));

			try {
				String e = service.getSpaceService().getSpaceOption(spaceid, INetwork.ENCRYPTED);
				if (e != null && !e.isEmpty()) {
					isEncrypted = Boolean.parseBoolean(e);
				}
			} catch (Exception ignore) {}

			try {
				String c = service.getSpaceService().getSpaceOption(spaceid, INetwork.COMPRESSION);
				if (c != null && !c.isEmpty()) {
					compression = Integer.parseInt(c);
				}
			} catch (Exception ignore) {}

			final Xfer xfer = new Xfer(service.getUserService().getSelfID(),
					service.getNetworkService().getSelfDeviceID(), service
							.getContactsService().getFirstName(
									service.getUserService().getSelfID()),
					userid, deviceid, service.getContactsService()
							.getFirstName(userid), space.get(ISpace.SUBJECT),
					spaceid, fileid, sourceFile,
					sourceFile.length(), offset, IFile.FILE_STATUS_SENDING,
					isEncrypted, compression);
			
			if (isWP) {
				xfer.setEncrypted(false);
				xfer.setWebPickup(UUID.randomUUID().toString());
			}
			
			xfer.contactIP = contactIP;
			xfer.selfIP = service.getNetworkService().getSelfExternalIP();
			xfer.contactClient = contactClient;

			if (isXferInProgress(xfer))
				return;

			addXfer(xfer);

			boolean cant_send = false;
			try {
				// Registers the output stream under the xfer id so it can be closed by id while
				// the write is running.
				NetworkService.addOS(xfer.xferid, os);
				IOService.writeFileToStream(
						xfer,
						service.getNetworkService().getBuffer(),
						service.getNetworkService().getBufferCount(), os);
				xfer.status = IFile.FILE_STATUS_SENT;
				if (shouldNotifySender(xfer)) {
					service.getFilesService().handleFileSent(xfer, sourceFile);
				}
			} catch (Exception e) {
				cant_send = true;
				xfer.status = IFile.FILE_STATUS_SEND_FAILED;
				xfer.addException(e);
				service.getFilesService().handleFileSendFailed(xfer);
			} finally {
				// Even if unregistering the stream throws, the nested finally still removes the
				// Xfer from the registry.
				try {
					NetworkService.removeStream(xfer.xferid);
				} catch (Exception ignore) {
				} finally {
					removeXfer(xfer);
				}

			}
			if (cant_send)
				return;

		} else
			throw new Exception("Unable to send file");
	}

	@Override
	public final void sendFile(final String spaceid, final String userid, final String deviceid, 
			final String contactIP, final String contactClient, 
			final File file, final String url, final String txnid) {
		// Runs on the pool. It posts the file to the URL as a fixed-length POST whose filename is
		// the URL-encoded space subject plus ".zip", and writes the body through the stream-based
		// overload. Every error, including a missing space, is swallowed.
		Runnable runner = new Runnable() {
			public void run() {
				Thread.currentThread().setName(
						"B.SNDZ:" + userid + ",S:" + spaceid);
				try {
					final Map<String, String> map = service.getSpaceService()
							.getSpaceById(spaceid);
					final String foldername = map.get(ISpace.SUBJECT);
					final String filename = URLEncoder.encode(foldername, "UTF-8")
							+ ".zip";

					Map<String, String> params = new HashMap<String, String>();
					params.put(IUser.TXNID, txnid);
					params.put(ISpace.TYPE, "SND");
					params.put(IUser.FROM, service.getUserService().getSelfID());
					params.put(IUser.DEVICEIDFROM, service.getNetworkService().getSelfDeviceID());
					params.put(IUser.TO, userid);
					params.put(IUser.DEVICEIDTO, deviceid);
					params.put(IFile.SIZE, Long.toString(file.length()));
					params.put(IFile.FILENAME, filename);

					params.put(IUser.CLIENT, service.getNetworkService()
							.getClientOS());
					params.put(IUser.DEVICETYPE, service.getUserService().getDeviceType());
					
					HttpURLConnection conn = NetworkService.createHttpConnection(
							url, "POST", params);
					// Declares the content length up front as file.length(), which matches the
					// offset-0 Xfer that the stream overload builds.
					conn.setFixedLengthStreamingMode(file.length());
					try {
						OutputStream os = conn.getOutputStream();
						sendFile(spaceid, userid, deviceid, contactIP, contactClient, file, os);
						os.close();
						// Reading the response code completes the request before the finally block
						// disconnects.
						conn.getResponseCode();
					} finally {
						conn.disconnect();
					}
				} catch (Exception ignore) {
				}
			}
		};

		executor.execute(runner);
	}

	/**
	 * Writes a whole file, from offset 0, into the caller's stream after checking remaining
	 * license data. The Xfer is always a web pickup with a random id and is sent unencrypted
	 * whatever the space's encryption option says, while the compression option still applies.
	 * Failures are reported but not rethrown.
	 */
	@Override
	public final void sendFile(final String spaceid, final String userid,
			final String deviceid, final String contactIP,
			final String contactClient, final File file,
			final OutputStream os) throws Exception {
		final Map<String, String> space = service.getSpaceService()
				.getSpaceById(spaceid);

		if (service.getLicenseService().getLicenseRemainingData() < file.length()) {
			EventService.publish(IEvent.EVENT.QUOTAFINISHED, "");
			return;
		}
		
		// The file id is derived from the file with an empty relative path.
		String fileid = FileService.getFILEID(file, "");
		boolean isEncrypted = false;
		int compression = 0;
		try {
			String e = service.getSpaceService().getSpaceOption(spaceid, INetwork.ENCRYPTED);
			if (e != null && !e.isEmpty()) {
				isEncrypted = Boolean.parseBoolean(e);
			}
		} catch (Exception ignore) {}

		try {
			String c = service.getSpaceService().getSpaceOption(spaceid, INetwork.COMPRESSION);
			if (c != null && !c.isEmpty()) {
				compression = Integer.parseInt(c);
			}
		} catch (Exception ignore) {}

		final Xfer xfer = new Xfer(service.getUserService().getSelfID(),
				service.getNetworkService().getSelfDeviceID(), service
						.getContactsService().getFirstName(
								service.getUserService().getSelfID()), userid,
				deviceid, service.getContactsService().getFirstName(userid),
				space.get(ISpace.SUBJECT), spaceid, fileid, file,
				file.length(), 0, IFile.FILE_STATUS_SENDING,
				isEncrypted, compression);
		xfer.setWebPickup(UUID.randomUUID().toString());
		xfer.contactIP = contactIP;
		xfer.selfIP = service.getNetworkService().getSelfExternalIP();
		xfer.contactClient = contactClient;
		xfer.setEncrypted(false);
		addXfer(xfer);
		boolean cantSend = false;

		try {
			IOService.writeFileToStream(xfer, service.getNetworkService().getBuffer(), service
					.getNetworkService().getBufferCount(), os);
			xfer.status = IFile.FILE_STATUS_SENT;
			if (shouldNotifySender(xfer)) {
				service.getFilesService().handleFileSent(xfer, file);
			}
		} catch (Exception e) {
			cantSend = true;
			xfer.status = IFile.FILE_STATUS_SEND_FAILED;
			xfer.addException(e);
			service.getFilesService().handleFileSendFailed(xfer);
		} finally {
			removeXfer(xfer);
		}

		if (cantSend)
			return;
	}

	/**
	 * Streams a shared file's thumbnail with no encryption and compression 0. A failure only sets
	 * SEND_FAILED: no files-service handler is called and nothing is rethrown.
	 */
	private void sendThumbnail(final String userid, final String deviceid,
			final String spaceid, final String fileid, OutputStream os,
			final String contactIP, final String actionParams)
			throws Exception {
		final Map<String, String> space = service.getSpaceService()
				.getSpaceById(spaceid);
		final Map<String, String> ps = com.eldanex.base.util.Collections.paramsToMap(actionParams,
				"/", ":");
		int width = -1, height = -1;
		try {
			width = Integer.parseInt(ps.get("w").toString());
		} catch (Exception ignore) {
		}
		try {
			height = Integer.parseInt(ps.get("h").toString());
		} catch (Exception ignore) {
		}

		final Map<String, String> mFile = service.getFilesService()
				.getFile(spaceid, fileid);

		// Looks the record up again by its own FILEID to get the original file's URI, from which
		// DownloadService derives the thumbnail file.
		final File sourceFile = DownloadService.getThumbnailFile(new File(service
				.getFilesService().getFile(spaceid, mFile.get(IFile.FILEID))
				.get(IFile.URI)));

		final Xfer xfer = new Xfer(service.getUserService().getSelfID(),
				service.getNetworkService().getSelfDeviceID(), service
						.getContactsService().getFirstName(
								service.getUserService().getSelfID()), userid,
				deviceid, service.getContactsService().getFirstName(userid),
				space.get(ISpace.SUBJECT), spaceid, mFile.get(IFile.FILEID),
				sourceFile, sourceFile.length(), 0,
				IFile.FILE_STATUS_SENDING, false, 0);
		xfer.contactIP = contactIP;
		xfer.selfIP = service.getNetworkService().getSelfExternalIP();

		boolean cant_send = false;
		try {
			addXfer(xfer);
			NetworkService.addOS(xfer.xferid, os);
			IOService.writeFileToStream(xfer, service.getNetworkService()
					.getBuffer(), service.getNetworkService().getBufferCount(), os);
		} catch (Exception e) {
			cant_send = true;
			xfer.status = IFile.FILE_STATUS_SEND_FAILED;
		} finally {
			try {
				NetworkService.removeStream(xfer.xferid);
			} catch (Exception ignore) {
			} finally {
				removeXfer(xfer);
			}
		}
		if (cant_send)
			return;

	}

	@Override
	@Deprecated
	public final Map<String, String> getNextPendingReceive(final String userid, 
			final String deviceid) {
		// Returns the first pending receive of kind 0 for the user and device, or null when the
		// list is empty or anything fails. An empty list throws on get(0), and that exception is
		// swallowed.
		Map<String, String> ret = null;
		try {
			final List<Map<String, String>> list = service.getPersistenceService()
					.getFilesService().getNextPendingReceives(0, userid, deviceid, 1, "IDX", true);
			ret = (Map<String, String>) list.get(0);
		} catch (Exception ignore) {
		}
		return ret;
	}

	/**
	 * Prepares the local target file and an Xfer for receiving one file. It returns null when the
	 * target already holds that exact file, and throws if the target cannot be written.
	 */
	@Override
	public final Xfer getReceiveXfer(final String spaceid,
			final String subject, final String fileid, String filename,
			final long size, final String userid, final String deviceid, boolean isEncrypted, int compression) throws Exception {
		boolean go = true;

		final Map<String, String> mymap = service.getFilesService().getFile(spaceid,
				fileid);
		// When a record already exists, its stored filename takes precedence over the argument.
		if (!mymap.isEmpty()) {
			// existing record
			filename = mymap.get(IFile.FILENAME);
		}

		final File targetFile = service.getDownloadService()
				.getDownloadFileForUser(subject, userid, filename, spaceid);
		
		// Creates an empty file only if none exists, so the writability check runs on a real file.
		// An existing file is kept, and its length becomes the resume offset.
		targetFile.createNewFile();
		if (!targetFile.canWrite())
			throw new Exception(IErrors.CODE.FILE_CANNOT_BE_WRITTEN + ". File: "
					+ targetFile.getAbsolutePath());

		// check file settings
		IVersion.RECEIVEFILEEXISTPOLICY efp = IVersion.RECEIVEFILEEXISTPOLICY.OVERWRITE;

		// An unknown policy name in the RECEIVEPOLICY preference falls back to OVERWRITE.
		try {
			efp = IVersion.RECEIVEFILEEXISTPOLICY.valueOf(service.getPreferencesService()
					.getPref("RECEIVEPOLICY",
							IVersion.RECEIVEFILEEXISTPOLICY.OVERWRITE.toString()));
		} catch (Exception ignore) {
		}

		try {
			String e = service.getSpaceService().getSpaceOption(spaceid, INetwork.ENCRYPTED);
			if (e != null && !e.isEmpty()) {
				isEncrypted = Boolean.parseBoolean(e);
			}
		} catch (Exception ignore) {}

		try {
			String c = service.getSpaceService().getSpaceOption(spaceid, INetwork.COMPRESSION);
			if (c != null && !c.isEmpty()) {
				compression = Integer.parseInt(c);
			}
		} catch (Exception ignore) {}
		
		// The resume offset is the target's current length. For example, a 10000-byte file with
		// 4096 bytes already on disk resumes at 4096.
		final Xfer ret = new Xfer(userid, deviceid, 
				service.getContactsService().getFirstName(userid), 
				service.getUserService().getSelfID(),
				service.getNetworkService().getSelfDeviceID(), 
				service.getContactsService().getFirstName(service.getUserService()
						.getSelfID()), subject, spaceid, fileid,
				targetFile, size, targetFile.length(),
				IFile.FILE_STATUS_RECEIVING, isEncrypted, compression,
				efp);
		
		// With no record yet, one is added as PENDING_RECEIVE, taking its times from the target on
		// disk or from now.
		if (mymap.isEmpty()) {
			long modified, created;
			if (targetFile.exists()) {
				modified = targetFile.lastModified();
				created = FileService.getFileCreationTime(targetFile);
			} else {
				modified = created = (new Date()).getTime();
			}

			service.getFilesService().addFile(spaceid, fileid,
					filename, size, targetFile.getAbsolutePath(), created,
					modified, userid, deviceid, IFile.FILE_STATUS_PENDING_RECEIVE);
		} else if (targetFile.exists() && (targetFile.length() == size)) {
			// Reached when a record exists and the target already has the full size. The file id
			// is recomputed from the file and its path relative to the space folder. A match means
			// the file is complete: a RECEIVED log entry is written unless one exists, and the
			// pending row is deleted.
			String sfileid;
			File esp = service.getDownloadService()
					.getDownloadSpaceFolder(
							service.getSpaceService().getSpaceById(spaceid)
									.get(ISpace.OWNER), subject, spaceid);
			sfileid = FileService.getFILEID(targetFile,
					FileService.relativePath(esp, targetFile));
			if (fileid.equalsIgnoreCase(sfileid)) {
				go = false;
				ret.status = IFile.FILE_STATUS_RECEIVED;
				if (!service.getFilesService().isAlreadyXfered(ret.spaceid,
						ret.fileid, ret.from, ret.fromDeviceID,
						IFile.FILE_STATUS_RECEIVED))
					service.getFilesService().addXferLog(ret.spaceid,
							ret.fileid, ret.status, ret.from,
							ret.fromDeviceID, ret.contactIP, ret.to,
							ret.toDeviceID,
							service.getNetworkService().getSelfExternalIP(),
							new Date(), ret.getXfered() - ret.offset,
							ret.getKbPerSecondNet(), ret.filename,
							targetFile.getAbsolutePath(), ret.subject,
							ret.getXferedCompressed());
				service.getPersistenceService()
						.getFilesService()
						.deletePendingFile(ret.spaceid, ret.fileid,
								ret.from, ret.fromDeviceID,
								IFile.FILE_STATUS_PENDING_RECEIVE);
			}
		}
		// A null return tells callers there is nothing left to receive for this file.
		if (!go)
			return null;
		else
			return ret;
	}

	/**
	 * Pages through pending receives, 200 per page ordered by IDX, for one user, device and kind,
	 * receiving each file in turn. The pull stops at the last page, when getReceiveXfer returns
	 * null, or when an equal transfer is already active. Exceptions from receiveXfer propagate and
	 * end the pull.
	 */
	private void pullPendingReceives(int zip, String userid, String deviceid)
			throws Exception {
		boolean go = true, enoughNotififyMobilePlease = false;
		final IPagedResult mypagedresult = service
				.getPersistenceService()
				.getFilesService()
				.getNextPendingReceivesPagedResult(zip, userid, deviceid,
						200L, "IDX", true);
		
		if (mypagedresult == null)
			return;
		// Caches spaces by id for the length of this pull, so each space is looked up once.
		final Map<String, Map<String, String>> spaceHash = new HashMap<String, Map<String, String>>();
		Map<String, String> space, entry;
		Xfer xfer;
		int completed = 0, total = mypagedresult.getTotal();
		while (go) {
			try {
				List<Map<String, String>> mylist = (List<Map<String, String>>) mypagedresult.next();
				final Iterator<Map<String, String>> iterator = mylist
						.iterator();

				while (iterator.hasNext()) {					
					entry = iterator.next();
					if ((space = spaceHash.get(entry.get(ISpace.SPACEID))) == null
							|| space.isEmpty()) {
						space = service.getSpaceService().getSpaceById(entry.get(ISpace.SPACEID));
						// For a space that no longer exists, all of its file records are deleted
						// and the entry is skipped.
						if (space.isEmpty()) {
							service.getFilesService().deleteFiles(entry.get(ISpace.SPACEID));
							continue;
						}
						else {
							spaceHash.put(entry.get(ISpace.SPACEID), space);
						}
					} 

					Map<String, String> mymap = service.getFilesService()
							.getFile(entry.get(ISpace.SPACEID), IFile.FILEID,
									entry.get(IFile.FILEID));
					// Global preferences supply the default encryption and compression;
					// getReceiveXfer replaces them with space options where those are set.
					String isEnc = service.getPreferencesService().getPref(INetwork.ENCRYPTED, "false");
					int compression = Integer.parseInt(service.getPreferencesService().getPref(INetwork.COMPRESSION, "0"));
					
					xfer = getReceiveXfer(mymap.get(ISpace.SPACEID),
							space.get(ISpace.SUBJECT), mymap.get(IFile.FILEID),
							mymap.get(IFile.FILENAME),
							Long.parseLong(mymap.get(IFile.SIZE)),
							userid, deviceid, Boolean.parseBoolean(isEnc), compression);
					if (xfer != null) {
						// A space whose schedule is not due skips only this entry, not the rest of
						// the page.
						if (!isSyncDue(xfer))
							continue;
						
						if (!isXferInProgress(xfer)) {
							// go stays true after a receive, because receiveXfer either returns
							// true or throws.
							go = receiveXfer(userid, deviceid, xfer);
							completed++;
							// Once at most one file remains, the sender is asked, only once per
							// pull, for updates from the last 7 days, throttled by
							// TaskFloodExecutionGuard under a key built from user and device. For
							// example, with total 5, the fourth completion leaves 5 - 4 = 1 and
							// sends the request.
							if (!enoughNotififyMobilePlease && ((total - completed) <= 1)) {
								enoughNotififyMobilePlease = true;
								ServiceTableHelper helper = new ServiceTableHelper(service);
								// ask the peer for recent updates, skipping the support account and throttling repeats
								if (!userid.equalsIgnoreCase("support@fileshare.example")
										&& TaskFloodExecutionGuard.allow("pullUpdates-" + userid + deviceid, 2000L)) {
									helper.service.getMessageService().sendMessage(userid, deviceid,
											IMessage.MSG_SEND_UPDATES, XMLUtil.xmlTag("days", "7"));
								}
							}
						} else
							go = false;
					} else
						go = false;
					if (!go)
						break;
				}
			} catch (NoNextPageException e) {
				go = false;
			} catch (Exception e) {
				throw e;
			}
		}
	}

	/**
	 * Builds an HTML fieldset listing active transfers, but only when this peer's type is
	 * PEER_HTTP_EXT; otherwise the fieldset states that HTTP is not open.
	 */
	@Override
	public final String printXfersInProgress() {
		StringBuilder p = new StringBuilder();
		p.append("<fieldset><legend>DXFERS for ")
				.append(service.getUserService().getSelfID()).append(", ")
				.append(INetwork.IP).append(":")
				.append(service.getNetworkService().getSelfExternalIP())
				.append("</legend>");
		if (service.getNetworkService()
				.getSelfPeerType() == INetwork.PEER_HTTP_EXT) {
			synchronized (activeXfers) {
				if (!activeXfers.isEmpty()) {
					for (Xfer xfer : activeXfers) {
						try {
							p.append(IUser.FROM).append(":");
							// Rows with a receive status are rendered as peer to self; every other
							// status is rendered as self to peer.
							if (xfer.status == IFile.FILE_STATUS_RECEIVED || 
									xfer.status == IFile.FILE_STATUS_RECEIVING 
									|| xfer.status == IFile.FILE_STATUS_RECEIVE_FAILED) {
								p.append(xfer.from);
								p.append("(").append(service.getContactsService()
										.getDeviceProperty(xfer.from, xfer.fromDeviceID, INetwork.EXTERNALIP));
								
								if (xfer.getIsWebDrop()) {
									p.append("/").append(IUser.WD);
								}
								p.append("/").append(xfer.contactClient);
								p.append(")");	
								
								p.append(", ").append(IUser.TO).append(":");
								p.append(service.getUserService().getSelfID())
									.append("(").append(service.getNetworkService().getSelfExternalIP())
									.append("/").append(service.getNetworkService().getClientOS())
									.append(")");
							}
							else {										
								p.append(service.getUserService().getSelfID());
								p.append("(").append(service.getNetworkService().getSelfExternalIP())
										.append("/").append(service.getNetworkService().getClientOS());
								p.append(")");	
								p.append(", ").append(IUser.TO).append(":");
								p.append(xfer.to).append("(")
									.append(service.getContactsService()
											.getDeviceProperty(xfer.to, xfer.toDeviceID, INetwork.EXTERNALIP));
								if (xfer.getIsWebPickup()) {
									p.append("/").append(IUser.WP);
								}
								p.append("/").append(xfer.contactClient);									
								p.append(")");
							}
							p.append(", ").append(IFile.FILE).append(":");
							p.append(xfer.filename);
							p.append(", X:");
							p.append(IOService
									.bytesToFriendlyString(xfer.getXfered()));
							p.append(" of ");
							p.append(IOService
									.bytesToFriendlyString(xfer.size));
							p.append(", @:");
							// The same net rate is printed on both sides of the slash.
							p.append(xfer.getKbPerSecondNet()).append("/")
									.append(xfer.getKbPerSecondNet());
							p.append(", ETA:");
							p.append(xfer.getETA());

						} catch (Exception ee) {
							// A row that throws shows the exception message in place of its
							// remaining fields.
							p.append(ee.getMessage());
						}
						;
						p.append("<br>");
					}
				}
			}

		} else
			p.append("HTTP is not open!");
		p.append("</fieldset>");
		return p.toString();
	}

	/**
	 * Returns false only when the receiving device advertises WILL_ACK_RECEIVES as true and the
	 * transfer is not a web pickup. Otherwise it returns true, including when the property lookup
	 * fails.
	 */
	private boolean shouldNotifySender(Xfer xfer) {
		boolean ret = false;
		try {
			ret = Boolean.parseBoolean(service.getContactsService()
							.getDeviceProperty(xfer.to, xfer.toDeviceID, IPreferences.WILL_ACK_RECEIVES));		
		}
		catch (Exception e) {
		}
		
		return (ret && !xfer.getIsWebPickup()) ? false : true;
	}
	
	/**
	 * Calls NetworkService.close with the xfer id, unregisters the Xfer and deletes its file
	 * record. For send statuses, the file is also recorded as deleted. XFERFAILED is published
	 * with the Xfer in every case.
	 */
	@Override
	public final void cancelTransfer(Xfer xfer) {
		NetworkService.close(xfer.xferid);
		removeXfer(xfer);
		service.getFilesService().deleteFile(xfer.spaceid, xfer.fileid);
		if (xfer.status == IFile.FILE_STATUS_SENDING
				|| xfer.status == IFile.FILE_STATUS_SENT || xfer.status == IFile.FILE_STATUS_SEND_FAILED) {
			service.getFilesService().addDeletedFile(xfer.spaceid, xfer.fileid);
		}
		EventService.publish(IEvent.EVENT.XFERFAILED, xfer);
	}

}
