package com.eldanex.apps.account.feedback;

import com.eldanex.base.service.EldanexProperties;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Files an issue in the issue tracker through its REST interface: the issue is POSTed as JSON to
 * &lt;TRACKERURL&gt;/issues.json. The tracker's address is the TRACKERURL setting; without it
 * nothing is sent.
 */
public final class RedmineIssueSubmitter {

	private RedmineIssueSubmitter() {
	}

	public static void submitIssue(String project, String subject, String category, String description) throws Exception {
		String tracker = EldanexProperties.getProperty("TRACKERURL");
		if (tracker == null || tracker.isEmpty()) {
			throw new IllegalStateException("No issue tracker is set (TRACKERURL)");
		}
		byte[] body = ("{\"issue\":{\"project_id\":" + quote(project) + ",\"subject\":" + quote(subject)
				+ ",\"category\":" + quote(category) + ",\"description\":" + quote(description) + "}}")
				.getBytes(StandardCharsets.UTF_8);
		HttpURLConnection conn = (HttpURLConnection) new URL(tracker + "/issues.json").openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			conn.setFixedLengthStreamingMode(body.length);
			try (OutputStream os = conn.getOutputStream()) {
				os.write(body);
			}
			int code = conn.getResponseCode();
			if (code / 100 != 2) {
				throw new IOException("The issue tracker refused the issue: HTTP " + code);
			}
		} finally {
			conn.disconnect();
		}
	}

	private static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : (s == null ? "" : s).toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c == '\n') {
				sb.append("\\n");
			} else if (c == '\r') {
				sb.append("\\r");
			} else if (c == '\t') {
				sb.append("\\t");
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}
}
