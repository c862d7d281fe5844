/*
 * Serves the HTTP endpoints for message relay and file transfer. putMessage either decrypts and
 * dispatches a message addressed to this node's own queue or stores the raw bytes in a named
 * in-memory queue, and getMessage takes items from such a queue, waiting for one if long polling
 * is on. action decrypts a request with a fixed derived key, hands it to the private-cloud handler
 * and returns the encrypted reply. get streams one file or a zip of several files from a space,
 * and post receives an upload; both pass the transfer itself to the file-transfer service and
 * report failures to the files service. A shared running flag, cleared by close, makes the two
 * message endpoints return without writing anything.
 */
package com.eldanex.core.impl;

import com.eldanex.base.http.HttpRequest;
import com.eldanex.base.http.HttpResponse;
import com.eldanex.base.http.IHttpService;
import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.EncryptionService;
import com.eldanex.base.service.FileService;
import com.eldanex.base.service.IEnc;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IOService;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.MessageService;
import com.eldanex.base.util.ErrorDetector;
import com.eldanex.base.util.MessageQ;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.core.service.IService;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

public final class CoreHttpService implements IHttpService {

	/**
	 * Registry that every endpoint goes through to reach the network, message, user, files, space
	 * and transfer services; set once in the constructor.
	 */
	private IService services;
	/**
	 * Starts true so the instance serves as soon as it is built; close sets it false and nothing
	 * sets it back, so a closed instance stays closed. AtomicBoolean makes the change visible to
	 * request threads without locking.
	 */
	private final AtomicBoolean running = new AtomicBoolean(true);

	public CoreHttpService(IService services) {
		this.services = services;
	}

	/**
	 * Only putMessage and getMessage check the flag; action, get and post keep working after
	 * close.
	 */
	public final void close() {
		running.set(false);
	}

	public final void putMessage(HttpRequest request, HttpResponse response) {
		if (!running.get())
			return;
		try {
			String queue = null;
			// A request without the queue header gets no response written at all. A
			// case-insensitive match with this node's own queue name means the body is decrypted
			// and handled here; any other name means the bytes are stored for that queue.
			if ((queue = request.getHeader(IMessage.QUEUE)) != null) {
				if (queue.equalsIgnoreCase(services.getNetworkService()
						.getSelfQ())) {
					InputStream in = request.getInputStream();
					String body;
					// Content-Length must be present and numeric; otherwise parseInt throws, the
					// outer catch logs it and no response is sent. A positive length reads exactly
					// that many bytes; zero or a negative value uses the overload with no length.
					int len = Integer.parseInt(request
							.getHeader("Content-Length"));
					if (len > 0) {
						// The key comes from this node's own queue name, so the sender must
						// encrypt with the key for that same name.
						body = EncryptionService.readEnc(in, MessageService
								.getMessageKey(services.getNetworkService()
										.getSelfQ()), len);
					} else {
						body = EncryptionService.readEnc(in, MessageService
								.getMessageKey(services.getNetworkService()
										.getSelfQ()));
					}
					XMLObject xo = new XMLObject(body);
					services.getMessageService().handleMessage(xo);
				} else {
					int len = Integer.parseInt(request
							.getHeader("Content-Length"));
					InputStream in = request.getInputStream();
					byte[] ba;
					if (len > 0) {
						ba = IOService.readStreamIntoByteArray(in, len);
					} else {
						ba = IOService.readStreamIntoByteArray(in);
					}
					// Stored bytes stay encrypted as received; getMessage later returns them
					// unchanged to whoever polls this queue name.
					MessageQ.getInstance().getQ(queue).add(ba);
				}
				// Nested so that a failed acknowledgement is logged as a write error, not as a
				// failed delivery: the message has already been handled or queued by this point.
				try {
					sendOk(response);
				} catch (Exception e) {
					logError("PM", new Exception("Error writing response back",
							e), request);
				}
			}
		} catch (Exception e) {
			logError("PM", e, request);
		}
	}

	public final void getMessage(HttpRequest request, HttpResponse response) {
		if (!running.get())
			return;

		String queue = null;
		try {
			Map m = request.getHeaders();
			queue = (String) m.get(IMessage.QUEUE);
			long start = System.currentTimeMillis();
			// Without the queue header only the headers are written, with whatever status the
			// response already holds.
			if (queue != null) {
				// Long polling defaults to on; a header whose text is anything other than "true"
				// (case-insensitive) turns it off, because Boolean.parseBoolean returns false for
				// all other text.
				boolean longPoll = true;
				try {
					String lp = (String) m.get(IPreferences.LONGPOLL);
					if (lp != null)
						longPoll = Boolean.parseBoolean(lp);
				} catch (Exception e) {
				}
				// Default wait is 10,000 ms; a missing or non-numeric header keeps it, while a
				// header of "2500" waits at most 2.5 seconds.
				long timeout = 10*1000;
				try {
					timeout = Long.parseLong((String) m.get(IMessage.LONGPOLLVAL));
				} catch (Exception e) {
				}
				Object ba = null;
				if (longPoll) {
					ba = MessageQ.getInstance().getQ(queue).get(timeout, TimeUnit.MILLISECONDS);
				} else {
					ba = MessageQ.getInstance().getQ(queue).get();
				}
				// When the queue gave nothing, the client still gets status 200 with the
				// no-message placeholder, encrypted with the key for the requested queue, so an
				// empty poll looks like a normal message rather than an error.
				if (ba == null) {
					ba = EncryptionService.enCrypt(defaultMessage, MessageService.getMessageKey(queue));
				}
				// Queue items are expected to be the byte arrays put there by putMessage; any
				// other type throws ClassCastException, which the catch below handles.
				byte[] bytes = (byte[])ba;
				response.addHeader("Content-Length", Integer
						.toString(bytes.length));
				response
						.setContentType("application/octet-stream");
				response.setStatus("200");
				response.writeHeaders();
				response.write(bytes);
				response.flush();
			} else {
				response.writeHeaders();
			}
		} catch (Throwable e) {
			logError("GM", e, request);
			try {
				byte[] ret = (byte[]) EncryptionService.enCrypt(defaultMessage, MessageService.getMessageKey(queue));
				response.setContentLength(ret.length);
				response
						.setContentType("application/octet-stream");
				response.setStatus("200");
				OutputStream o = response.getOutputStream();
				o.write(ret);
				o.flush();
			} catch (Exception e1) {
			}
		}
	}


	public final void action(HttpRequest wa, HttpResponse wr) {
		try {
			// Header "a" names the operation passed to the private-cloud handler together with the
			// decrypted XML body.
			String action = wa.getHeader("a");
			int len = Integer
					.parseInt(wa.getHeader("Content-Length"));
			InputStream in = wa.getInputStream();
			String body;
			if (len > 0) {
				// The key is the string form of the name-based UUID built from the bytes of
				// IEnc.SK2; the reply below is encrypted the same way, so both sides derive one
				// shared key.
				body = EncryptionService
						.readEnc(in, UUID.nameUUIDFromBytes(
								IEnc.SK2.getBytes()).toString(), len);
			} else {
				body = EncryptionService
						.readEnc(in, UUID.nameUUIDFromBytes(
								IEnc.SK2.getBytes()).toString());
			}
			XMLObject xo = new XMLObject(body);
			byte[] response = EncryptionService.enCrypt(services
					.getPrivateCloudService().handleRequest(action, xo),
					UUID.nameUUIDFromBytes(IEnc.SK2.getBytes()).toString());

			{
				wr.setContentLength(response.length);
				wr
						.setContentType("application/octet-stream");
				wr.writeHeaders();
				wr.write(response);
			}
		} catch (Exception e) {
			// On any failure only the request headers and the error are logged; the client gets no
			// status or body from this method.
			LogService.log("WA.headers " + wa.getHeaders() + ", err:" + e,
					Level.SEVERE);
		}
	}

	public final void get(HttpRequest request, HttpResponse response)
			throws Exception {
		String fileeid, to = null, deviceto = "", spaceid = null, fileId = null;
		long offset, size;
		boolean wp;
		String ipaddress, wap, action, client;
		boolean encrypted = false;
		int compression = 0;
		try {
			// A missing file id or file name becomes a random UUID, so the FILENAME response
			// header is always set; a missing recipient defaults to this node's own user id.
			if ((fileId = request.getHeader(IFile.FILEID)) == null) {
				fileId = UUID.randomUUID().toString();
			}
			if ((to = (String) request.getHeader(IUser.TO)) == null) {
				to = services.getUserService().getSelfID();
			}
			if ((fileeid = request.getHeader(IFile.FILENAME)) == null) {
				fileeid = UUID.randomUUID().toString();
			}

			spaceid = (String) request.getHeader(ISpace.SPACEID);

			try {
				size = Long.parseLong((String) request.getHeader(IFile.SIZE));
			} catch (Exception e) {
			}
			try {
				// A missing or non-numeric offset means the transfer starts at byte 0.
				offset = Long.parseLong((String) request.getHeader(IUser.OFFSET));
			} catch (Exception e) {
				offset = 0;
			}
			ipaddress = request.getRemoteAddr();
			// When the "RIP" header is present, its value replaces the socket's remote address
			// passed to the transfer service.
			if (request.getHeader("RIP") != null) {
				ipaddress = request.getHeader("RIP");
			}
			client = request.getHeader(IUser.CLIENT);
			// Boolean.valueOf returns false for a null or unrecognised header, so wp is off unless
			// it is exactly "true" in any case.
			wp = Boolean.valueOf(request.getHeader(IUser.WP))
					.booleanValue();
			deviceto = request.getHeader(IUser.DEVICEIDTO);
			if ((action = request.getHeader("action")) == null) {
				action = "";
			}
			wap = request.getHeader("wap");
			encrypted = false;
			try {
				encrypted = Boolean.parseBoolean(request.getHeader(INetwork.ENCRYPTED));
			} catch (Exception e) {
			}
			compression = 0;
			try {
				compression = Integer.parseInt(request.getHeader(INetwork.COMPRESSION));
			} catch (Exception e) {
			}
			response.addHeader(IFile.FILENAME, fileeid);
			// Zip actions: "sfzp" looks up each comma-separated id from the "files" header and
			// skips any that fail. A missing header makes split throw, which is rethrown to the
			// outer catch. "szp" takes every entry that getFiles returns for the space.
			if (action.equalsIgnoreCase("sfzp") || action.equalsIgnoreCase("szp")) {
				List<Map<String,String>> filelist = new LinkedList<Map<String,String>>();
				if (action.equalsIgnoreCase("sfzp")) {
					try {
						String files = request.getHeader("files");
						String s[] = files.split(",");
						for (String x : s) {
							try {
							Map m = services.getFilesService().getFile(spaceid, x);
							filelist.add(m);
							size = Long.parseLong(((String) m.get(IFile.SIZE)).toString());
							} catch (Exception e1) {
							}
						}
					} catch (Exception e) {
						throw e;
					}
				} else if (action.equalsIgnoreCase("szp")) {
					List<Map<String,String>> r = services.getFilesService().getFiles(spaceid, IFile.FILENAME, true);
					for (Map o2 : r) {
						try {
							filelist.add(o2);
							size = Long.parseLong(((String) o2.get(IFile.SIZE)).toString());
						} catch (Exception e) {
						}
					}
				}
				// With an empty list no headers or body are written here; only the finally block
				// runs.
				if (!filelist.isEmpty()) {
					String subject = (String) services.getSpaceService().getSpaceById(spaceid).get(ISpace.SUBJECT);
					// URL-encoding keeps the zip name to one path segment: "/" becomes "%2F" and
					// spaces become "+", e.g. "Q1 Plans" gives "Q1+Plans.zip".
					subject = URLEncoder.encode(subject, "UTF-8");
					String filename = subject + ".zip";
					File cacheBase = new File(DownloadService.getCacheDir(), ".").getCanonicalFile();
					File p = new File(DownloadService.getCacheDir(), spaceid);
					// Compares canonical paths so that a spaceid such as "../x", which resolves
					// outside the cache directory, is rejected before mkdirs creates anything.
					if (!p.getCanonicalFile().toPath().startsWith(cacheBase.toPath())) {
						throw new Exception("invalid spaceid");
					}
					p.mkdirs();
					File ff = new File(p, filename);
					
					// The whole zip is written to disk first, so its finished size can be sent as
					// Content-Length before streaming.
					FileService.copyFilesAsZip(filelist, ff, compression);
					response.setContentLength(ff.length());
					response.writeHeaders();
					services.getFileTransferService().sendFile(spaceid, to, deviceto, ipaddress, client, ff, response.getOutputStream());
				}
			} else {
				response.writeHeaders();
				services.getFileTransferService().sendFileDirect(to, deviceto, spaceid, fileId, offset, response.getOutputStream(), wp, ipaddress, client, action, wap, encrypted, compression);
			}
		} catch (Exception e) {
			// Headers are written so the client sees a response. The error is then reported with
			// this node as sender and the requested recipient as receiver, and rethrown.
			response.writeHeaders();
			ErrorDetector ed = new ErrorDetector(e);
			services.getFilesService().handleError(spaceid, fileId, services.getUserService().getSelfID(), services.getNetworkService().getSelfDeviceID(), to, deviceto, ed.errorCode.name(), ed.errorMessage);
			throw e;
		} finally {
			// Writes the zero-length chunk that ends a chunked HTTP body; this runs on success and
			// on failure.
			if (response.isChunked()) {
				response.print("0\r\n\r\n");
			}
			response.flush();
		}
	}

	public final void post(HttpRequest request, HttpResponse response)
			throws Exception {
		String from = null, deviceFrom = "";
		long offset, size;
		String fileid = null, fileName = null, spaceSubject = null, description, spaceId = null, parentSpaceId = null, remoteAddr = null;
		IService service = services;
		boolean wd;
		String fileId = null;
		boolean encrypted = false;
		int compression = 0;
		try {
			// File id and sender are required; a missing one throws straight to the catch, which
			// logs it, reports it and rethrows.
			if ((fileid = request.getHeader(IFile.FILEID)) == null) {
				throw new Exception("fileid is null");
			}
			fileId = fileid;
			if ((from = request.getHeader(IUser.FROM)) == null) {
				throw new Exception("from is null");
			}
			try {
			size = Long.parseLong((String) request.getHeader(IFile.SIZE));
			} catch (Exception e2) {
				size = 0;
			}
			// If decoding fails, the still-encoded text is kept.
			if ((fileName = request.getHeader(IFile.FILENAME)) != null) {
				try {
					fileName = URLDecoder.decode(fileName, "UTF-8");
				} catch (Exception e) {
				}
			}
			spaceId = request.getHeader(ISpace.SPACEID);
			parentSpaceId = request.getHeader(ISpace.PARENTSPACEID);
			spaceSubject = request.getHeader(ISpace.SUBJECT);
			if (spaceSubject != null) {
				try {
					spaceSubject = URLDecoder.decode(spaceSubject, "UTF-8");
				} catch (Exception e) {
				}
			}
			// Subject fallback: the header first, then the space's own subject, then the parent
			// space's. Lookup failures are ignored, so the subject can stay null.
			if (spaceSubject == null || spaceSubject.isEmpty()) {
				try {
					Map space = service.getSpaceService().getSpaceById(spaceId);
					spaceSubject = (String) space.get(ISpace.SUBJECT);
				} catch (Exception e) {
				}
			}
			if (spaceSubject == null || spaceSubject.isEmpty()) {
				try {
					Map space = service.getSpaceService().getSpaceById(parentSpaceId);
					spaceSubject = (String) space.get(ISpace.SUBJECT);
				} catch (Exception e) {
				}
			}
			try {
				offset = Long.parseLong((String) request.getHeader(IUser.OFFSET));
			} catch (Exception e1) {
				offset = 0;
			}
			description = "";
			wd = false;
			// The description is only read when wd is true; otherwise, or when the header is
			// absent, it is an empty string.
			try {
				wd = Boolean.parseBoolean(request.getHeader(IUser.WD));
				if (wd) {
					description = request.getHeader(ISpace.DESCRIPTION);
					if (description != null) {
						try {
							description = URLDecoder.decode(description, "UTF-8");
						} catch (Exception e) {
						}
					} else {
						description = "";
					}
				}
			} catch (Exception e1) {
			}

			remoteAddr = request.getRemoteAddr();
			// When the "SIP" header is present, its value replaces the socket's remote address.
			if (request.getHeader("SIP") != null) {
				remoteAddr = request.getHeader("SIP");
			}
			deviceFrom = request.getHeader(IUser.DEVICEIDFROM);
			try {
				encrypted = Boolean.parseBoolean(request.getHeader(INetwork.ENCRYPTED));
			} catch (Exception e) {
			}
			compression = 0;
			try {
				compression = Integer.parseInt(request.getHeader(INetwork.COMPRESSION));
			} catch (Exception e) {
			}
			services.getFileTransferService().receiveFileDirect(from, deviceFrom, spaceSubject, description, parentSpaceId, spaceId, fileid, fileName, size, offset,
					request.getInputStream(), wd, remoteAddr, encrypted, compression);
		} catch (Exception e) {
			logError("PF", e, request);
			ErrorDetector ed = new ErrorDetector(e);
			// The roles are the reverse of get: the remote sender is the source and this node is
			// the destination of the failed transfer.
			services.getFilesService().handleError(spaceId, fileId, from, deviceFrom, services.getUserService().getSelfID(), services.getNetworkService().getSelfDeviceID(), ed.errorCode.name(), ed.errorMessage);
			throw e;
		}
	}

	/**
	 * Sets status 200 and writes headers with no body; any exception is discarded.
	 */
	private static void sendOk(HttpResponse response) {
		try {
			response.setStatus("200");
			response.writeHeaders();
		} catch (Exception e) {
		}
	}

	/**
	 * The tag ("PM", "GM", "PF") tells which endpoint failed; the entry reads "Error.WS.<tag>,
	 * <request>" followed by every chained message of the throwable.
	 */
	private static void logError(String s, Throwable throwable,
			HttpRequest request) {
		StringBuilder sb = new StringBuilder();
		sb.append("Error.WS").append(".").append(s).append(", ").append(
				request.toString());
		sb.append("\nDetails:").append(LogService.getAllMessages(throwable));
		LogService.log(sb.toString(), Level.SEVERE);
	}
	
	/**
	 * Built once per instance, before the constructor body runs: a no-message envelope with an
	 * "<empty/>" body that getMessage encrypts per queue when there is nothing to deliver.
	 */
	private String defaultMessage = MessageService.createMessage("Eldanex", "", "TO", "",IMessage.MSG_NOMESSAGE , "<empty/>");

	@SuppressWarnings("unchecked")
	private void processMessage(HttpRequest request) throws Exception {
		InputStream in = request.getInputStream();
		String body;
		int len = Integer
				.parseInt(request.getHeader("Content-Length"));
		if (len > 0) {
			body = EncryptionService.readEnc(in, MessageService
					.getMessageKey(services.getNetworkService().getSelfQ()),
					len);
		} else {
			body = EncryptionService.readEnc(in, MessageService
					.getMessageKey(services.getNetworkService().getSelfQ()));
		}
		XMLObject xo = new XMLObject(body);
		services.getMessageService().handleMessage(xo);
	}

}
