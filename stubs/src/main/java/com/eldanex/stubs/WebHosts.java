package com.eldanex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the outside web hosts of the help, feedback and update screens; none of them is
 * rebuilt. It listens on 127.0.0.1 only (JDK HTTP server) and serves:
 * <ul>
 * <li>the issue tracker (setting TRACKERURL): POST /issues.json stores the issue's JSON body as it
 * came; GET /issues.json lists what was stored;</li>
 * <li>the update host (setting UPDATEURL): GET /downloads/5.0/&lt;file&gt; serves that file, e.g.
 * digest.txt, from the folder given at start;</li>
 * <li>the diagnostics host (setting DIAGNOSTICSURL): POST /b4/senddiagnostics takes the upload,
 * GET /b4/receivediagnostics sends 100 KB of random text;</li>
 * <li>the external-address check: GET /b4/geip answers the caller's address.</li>
 * </ul>
 * Start: java com.eldanex.stubs.WebHosts [port [update folder]] (port 8481, folder "." by
 * default), then point a client at it with TRACKERURL, UPDATEURL and DIAGNOSTICSURL =
 * http://127.0.0.1:&lt;port&gt;.
 */
public final class WebHosts {

	private final HttpServer server;
	private final File updates;
	private final List<String> issues = new ArrayList<>();
	private final SecureRandom random = new SecureRandom();

	/**
	 * Port 0 takes a free port.
	 */
	public WebHosts(int port, File updates) throws Exception {
		this.updates = updates.getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		server.createContext("/issues.json", this::issue);
		server.createContext("/downloads/5.0/", this::download);
		server.createContext("/b4/senddiagnostics", ex -> {
			ex.getRequestBody().readAllBytes();
			reply(ex, 200, new byte[0]);
		});
		server.createContext("/b4/receivediagnostics", ex -> {
			byte[] body = new byte[1024 * 100];
			for (int i = 0; i < body.length; i++)
				body[i] = (byte) ('a' + random.nextInt(26));
			reply(ex, 200, body);
		});
		server.createContext("/b4/geip", ex -> reply(ex, 200,
				ex.getRemoteAddress().getAddress().getHostAddress().getBytes(StandardCharsets.UTF_8)));
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/**
	 * The JSON bodies of the issues received, oldest first.
	 */
	public synchronized List<String> getIssues() {
		return new ArrayList<>(issues);
	}

	public void close() {
		server.stop(0);
	}

	private void issue(HttpExchange ex) throws java.io.IOException {
		if ("POST".equals(ex.getRequestMethod())) {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			int id;
			synchronized (this) {
				issues.add(body);
				id = issues.size();
			}
			reply(ex, 201, ("{\"issue\":{\"id\":" + id + "}}").getBytes(StandardCharsets.UTF_8));
		} else {
			reply(ex, 200, ("[" + String.join(",", getIssues()) + "]").getBytes(StandardCharsets.UTF_8));
		}
	}

	private void download(HttpExchange ex) throws java.io.IOException {
		File file = new File(updates, ex.getRequestURI().getPath().substring("/downloads/5.0/".length())).getCanonicalFile();
		if (file.isFile() && file.toPath().startsWith(updates.toPath()))
			reply(ex, 200, Files.readAllBytes(file.toPath()));
		else
			reply(ex, 404, new byte[0]);
	}

	private static void reply(HttpExchange ex, int status, byte[] body) throws java.io.IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	public static void main(String[] args) throws Exception {
		WebHosts hosts = new WebHosts(args.length > 0 ? Integer.parseInt(args[0]) : 8481,
				new File(args.length > 1 ? args[1] : "."));
		System.out.println("Stand-in web hosts on 127.0.0.1:" + hosts.getPort() + ", updates from " + hosts.updates);
		Thread.currentThread().join();
	}
}
