package com.eldanex.common.util;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HttpConnStdTest
{
	@Test
	void aPostThatTheServerRefusesFailsWithItsErrorText() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/collect", exchange -> {
			exchange.getRequestBody().readAllBytes();
			byte[] body = "no such tracker".getBytes();
			exchange.sendResponseHeaders(400, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/collect";
			Map<String, String> params = Map.of("t", "event");
			Exception e = assertThrows(Exception.class,
					() -> HttpConnStd.getInstance().executePost(url, new HashMap<String, String>(), params, 5000, null, -1));
			assertTrue(e.getMessage().contains("no such tracker"), e.getMessage());
			e = assertThrows(Exception.class, () -> com.eldanex.common.nw.http.HttpConnStd.getInstance().executePost(url,
					new HashMap<String, String>(), params, 5000, null, -1));
			assertTrue(e.getMessage().contains("no such tracker"), e.getMessage());
		} finally {
			server.stop(0);
		}
	}
}
