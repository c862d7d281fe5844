package com.eldanex.core.service;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Settings → Web Drop and Web Pickup: the embed code they copy, put on a page of the user's site,
 * passes the site check of the same pages.
 */
class WebAppsServiceTest {

	@Test
	void copiedEmbedCodePassesTheSiteCheck() throws Exception {
		WebAppsService apps = new WebAppsService(stub(IService.class));
		String drop = apps.getWebDropEmbedCodeForSite(), pickup = apps.getWebPickupEmbedCodeForSite();
		HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		site.createContext("/", ex -> {
			byte[] page = ("<html><body>" + (ex.getRequestURI().getPath().equals("/drop") ? drop : pickup) + "</body></html>")
					.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, page.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(page);
			}
		});
		site.start();
		try {
			String base = "http://127.0.0.1:" + site.getAddress().getPort();
			apps.testWebDropURLForSite(base + "/drop");
			apps.testWebPickupURLForSite(base + "/pickup");
		} finally {
			site.stop(0);
		}
	}

	/**
	 * Behind the licence checks: the services of a signed-in user whose licence allows the
	 * feature (this test's answer) on a device that is no private-cloud client.
	 */
	private static <T> T stub(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			Class<?> r = m.getReturnType();
			if (r.isInterface())
				return stub(r);
			if (r == boolean.class)
				return m.getName().equals("getFeatureAllowedBoolean");
			return r == String.class ? "ann@x.example" : null;
		}));
	}
}
