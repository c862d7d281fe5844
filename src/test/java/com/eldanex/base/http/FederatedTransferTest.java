package com.eldanex.base.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eldanex.base.file.HttpTransport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;

class FederatedTransferTest {

	private static HttpRequest request(String head, Map<String, String> meta, byte[] body) throws Exception {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		raw.write((head + "\r\nh3: " + HttpTransport.encodeHeaders(meta) + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		raw.write(body);
		return new HttpRequest(new ByteArrayInputStream(raw.toByteArray())) {
		};
	}

	@Test
	void sendersChunkedBodyReachesPairedReceiverWhole() throws Exception {
		byte[] data = new byte[300_000];
		new Random(7).nextBytes(data);
		Map<String, String> meta = new HashMap<>();
		meta.put("TXNID", "txn-1");
		meta.put("FROM", "alice");
		meta.put("DEVICEIDFROM", "d1");
		meta.put("TO", "bob");
		meta.put("DEVICEIDTO", "d2");
		meta.put("FILENAME", "f.bin");
		meta.put("SIZE", Integer.toString(data.length));

		ByteArrayOutputStream chunked = new ByteArrayOutputStream();
		ChunkedOutputStream cos = new ChunkedOutputStream(chunked);
		cos.write(data, 0, 100_000);
		cos.write(data, 100_000, data.length - 100_000);
		chunked.write("0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		HttpRequest sender = request("POST /b4/sfx HTTP/1.1\r\nTransfer-Encoding: chunked", meta, chunked.toByteArray());
		HttpRequest receiver = request("GET /b4/rfx HTTP/1.1", Map.of("TXNID", "txn-1", "TO", "bob", "DEVICEIDTO", "d2"), new byte[0]);

		Thread senderSide = new Thread(() -> {
			try {
				FederatedTransfer.addSender(sender, new TestResponse(new ByteArrayOutputStream()));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		senderSide.start();
		Thread.sleep(300);
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		FederatedTransfer.addReceiver(receiver, new TestResponse(got));
		senderSide.join(10_000);

		String text = new String(got.toByteArray(), StandardCharsets.ISO_8859_1);
		assertTrue(text.startsWith("HTTP/1.1 200\r\n"));
		int bodyStart = text.indexOf("\r\n\r\n") + 4;
		assertArrayEquals(data, Arrays.copyOfRange(got.toByteArray(), bodyStart, got.size()));
		assertTrue(FederatedTransfer.getXfers().isEmpty());
	}
}
