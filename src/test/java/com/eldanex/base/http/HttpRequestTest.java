package com.eldanex.base.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.eldanex.base.file.Crypto;
import com.eldanex.base.file.HttpTransport;
import com.eldanex.base.nw.INetworkTransport;
import com.eldanex.base.nw.http.DefaultNetworkTransport;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class HttpRequestTest {

	private static final String KEY = "queue-key";

	/** What the server read: the request and its decrypted body. */
	private record Seen(HttpRequest request, String body) {
	}

	/**
	 * Serves one request on 127.0.0.1 with the given reply (null: headers only) and hands back what
	 * it read.
	 */
	private static CompletableFuture<Seen> serveOnce(ServerSocket ss, String reply) {
		return CompletableFuture.supplyAsync(() -> {
			try (Socket s = ss.accept()) {
				HttpRequest request = new HttpRequest(s.getInputStream()) {
				};
				String body = Crypto.decryptStream(request.getInputStream(), KEY, Integer.parseInt(request.getHeader("Content-Length")));
				HttpResponse response = new TestResponse(s.getOutputStream());
				if (reply != null) {
					byte[] bytes = Crypto.encrypt(reply, KEY);
					response.setContentLength(bytes.length);
					response.writeHeaders();
					response.write(bytes);
				} else {
					response.writeHeaders();
				}
				response.flush();
				return new Seen(request, body);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	void serverReadsPathParametersAndHeadersThatEitherTransportWrote() throws Exception {
		for (INetworkTransport transport : new INetworkTransport[] {new HttpTransport(), new DefaultNetworkTransport()}) {
			try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
				CompletableFuture<Seen> seen = serveOnce(ss, "<done/>");
				Map<String, String> headers = new HashMap<>();
				headers.put("a", "l");
				headers.put("FROM", "alice");
				String reply = transport.post("http://127.0.0.1:" + ss.getLocalPort() + "/b4/x/a?a=l&x=1%202", headers, "<request/>", KEY);

				Seen got = seen.get(20, TimeUnit.SECONDS);
				assertEquals("<done/>", reply, transport.getClass().getSimpleName());
				assertEquals("/b4/x/a", got.request().getURI());
				assertEquals("l", got.request().getParameter("a"));
				assertEquals("1 2", got.request().getParameter("x"));
				assertEquals("alice", got.request().getHeader("FROM"));
				assertEquals("l", got.request().getHeader("a"));
				assertNull(got.request().getHeader("QUEUE"));
				assertEquals("<request/>", got.body());
			}
		}
	}

	@Test
	void replyWithHeadersOnlyIsAnEmptyMessage() throws Exception {
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			CompletableFuture<Seen> seen = serveOnce(ss, null);
			Map<String, String> headers = new HashMap<>();
			headers.put("QUEUE", "q1");
			String reply = new HttpTransport().post("http://127.0.0.1:" + ss.getLocalPort() + "/b4/x/pm", headers, "<message/>", KEY);

			assertEquals("", reply);
			assertEquals("q1", seen.get(20, TimeUnit.SECONDS).request().getHeader("QUEUE"));
		}
	}
}
