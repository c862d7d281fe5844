package com.eldanex.stubs;

import com.eldanex.base.file.MessageQueueManager;
import com.eldanex.base.http.FederatedTransfer;
import com.eldanex.base.http.HttpRequest;
import com.eldanex.base.http.HttpResponse;
import com.eldanex.base.service.EncryptionService;
import com.eldanex.base.service.IEnc;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.MessageService;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.util.MessageQ;
import com.eldanex.base.xml.XMLObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN for the vendor's central server and relay; it is not rebuilt. It listens on
 * 127.0.0.1 only and serves, in the client's own wire format (the project's HttpRequest,
 * HttpResponse, EncryptionService and MessageService):
 * <ul>
 * <li>/b4/x/a?a=&lt;action&gt; server actions, answered by {@link Directory};</li>
 * <li>/b4/x/pm and /b4/x/gm as a relay does: a message posted for a device's queue waits there
 * until that device long-polls for it;</li>
 * <li>/b4/sfx and /b4/rfx as a relay does: a sender's push and a receiver's fetch that name the
 * same TXNID are joined by the program's own FederatedTransfer;</li>
 * <li>/b4/epr, the port check: whether a device on this machine answers at its port;</li>
 * <li>/mails, the e-mails the clients asked it to send (action sem), as text.</li>
 * </ul>
 * Start: java com.eldanex.stubs.CentralServer [port], then point a client at it with RELAYIP=127.0.0.1
 * RELAYPORT=&lt;port&gt; RELAYHTTPS=false SERVICEURL, FILETRANSFERURL, RELAYURL and PORTCHECKURL=http://127.0.0.1:&lt;port&gt;.
 */
public final class CentralServer {

	/** the longest a long poll is held, below the client's 65 s read timeout */
	private static final long MAX_POLL_MS = 55000;

	private final ServerSocket socket;
	private final ExecutorService workers = Executors.newCachedThreadPool();
	private final Directory directory = new Directory();
	/** the process's own queues, where FederatedTransfer also leaves a transfer's abort notice */
	private final MessageQueueManager queues = MessageQ.getInstance();

	/**
	 * Port 0 takes a free port.
	 */
	public CentralServer(int port) throws Exception {
		socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(this::accept, "stub.central");
		accept.setDaemon(true);
		accept.start();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void close() {
		try {
			socket.close();
		} catch (Exception e) {
		}
		workers.shutdownNow();
		queues.close();
	}

	private void accept() {
		while (!socket.isClosed()) {
			try {
				Socket s = socket.accept();
				s.setSoTimeout(65000);
				workers.execute(() -> serve(s));
			} catch (Exception e) {
			}
		}
	}

	private void serve(Socket s) {
		try (s) {
			Request req = new Request(s.getInputStream());
			Response res = new Response(s.getOutputStream());
			String uri = req.getURI();
			if (uri.endsWith("/x/a"))
				action(req, res);
			else if (uri.endsWith("/x/pm"))
				putMessage(req, res);
			else if (uri.endsWith("/x/gm"))
				getMessage(req, res);
			else if (uri.endsWith("/rfx"))
				FederatedTransfer.addReceiver(req, res);
			else if (uri.endsWith("/sfx")) {
				req.setChunked(false);
				FederatedTransfer.addSender(req, res);
			}
			else if (uri.endsWith("/epr"))
				checkPort(req, res);
			else if (uri.endsWith("/mails")) {
				res.writeHeaders();
				res.print(String.join("\n", directory.getMails()));
			}
			else {
				res.setStatus("404");
				res.writeHeaders();
			}
			res.flush();
		} catch (Exception e) {
		}
	}

	private void action(Request req, Response res) throws Exception {
		String key = UUID.nameUUIDFromBytes(IEnc.SK2.getBytes()).toString();
		String action = req.getHeader("a") != null ? req.getHeader("a") : req.getParameter("a");
		String reply;
		try {
			reply = directory.handle(action, new XMLObject(EncryptionService.readEnc(req.getInputStream(), key)));
		} catch (Exception e) {
			reply = Directory.error("Bad request: " + e.getMessage());
		}
		write(res, EncryptionService.enCrypt(reply, key));
	}

	/**
	 * A message for a device's queue, kept as it came (encrypted with that queue's key).
	 */
	private void putMessage(Request req, Response res) throws Exception {
		String queue = req.getHeader(IMessage.QUEUE);
		if (queue == null) {
			res.setStatus("400");
		} else {
			queues.getQ(queue).add(req.getInputStream().readAllBytes());
			res.setStatus("200");
		}
		res.writeHeaders();
	}

	/**
	 * The oldest message of the polling device's queue, waiting up to LONGPOLLVAL ms for one;
	 * without one, a MSG_NOMESSAGE message.
	 */
	private void getMessage(Request req, Response res) throws Exception {
		String queue = req.getHeader(IMessage.QUEUE);
		if (queue == null) {
			res.setStatus("400");
			res.writeHeaders();
			return;
		}
		req.getInputStream().readAllBytes();
		long wait = 10000;
		try {
			wait = Math.min(MAX_POLL_MS, Long.parseLong(req.getHeader(IMessage.LONGPOLLVAL)));
		} catch (Exception e) {
		}
		Object message = "false".equalsIgnoreCase(req.getHeader(IMessage.LONGPOLL)) ? queues.getQ(queue).get()
				: queues.getQ(queue).get(wait, TimeUnit.MILLISECONDS);
		if (message == null)
			message = EncryptionService.enCrypt(MessageService.createMessage("Eldanex", "", "TO", "",
					IMessage.MSG_NOMESSAGE, "<empty/>"), MessageService.getMessageKey(queue));
		write(res, (byte[]) message);
	}

	/**
	 * Whether the device answers at the address and port it reported: "true" or "false". Only
	 * this machine is probed.
	 */
	private void checkPort(Request req, Response res) throws Exception {
		String ip = req.getParameter("ip");
		boolean open = false;
		try {
			open = ("127.0.0.1".equals(ip) || "localhost".equalsIgnoreCase(ip)) && NetworkService.isHttpOpen(ip,
					Integer.parseInt(req.getParameter("port")), 5000, req.getParameter(IUser.DEVICEID));
		} catch (Exception e) {
		}
		res.writeHeaders();
		res.print(Boolean.toString(open));
	}

	private static void write(Response res, byte[] body) throws Exception {
		res.setStatus("200");
		res.setContentType("application/octet-stream");
		res.setContentLength(body.length);
		res.writeHeaders();
		res.write(body);
	}

	private static final class Request extends HttpRequest {
		Request(InputStream in) throws Exception {
			super(in);
		}
	}

	private static final class Response extends HttpResponse {
		Response(OutputStream os) throws Exception {
			super(os);
		}

		@Override
		public void writeHeaders() throws Exception {
			StringBuilder head = new StringBuilder("HTTP/1.1 ").append(getStatus() == null ? "200" : getStatus()).append("\r\n");
			for (Map.Entry<String, String> h : getHeaders().entrySet())
				head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
			head.append("Connection: close\r\n\r\n");
			print(head.toString());
		}

		@Override
		public void print(String s) throws Exception {
			write(s.getBytes());
		}

		@Override
		public void write(byte[] bytes) throws Exception {
			os.write(bytes);
		}
	}

	public static void main(String[] args) throws Exception {
		CentralServer server = new CentralServer(args.length > 0 ? Integer.parseInt(args[0]) : 8480);
		System.out.println("Stand-in central server on 127.0.0.1:" + server.getPort());
		Thread.currentThread().join();
	}
}
