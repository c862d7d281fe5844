package com.eldanex.base.token;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Names the message queue of one device. The device's own server compares the QUEUE header of a
 * message with its own token; others post to and poll that name.
 */
public final class PeerToken {

	private PeerToken() {
	}

	public static String encode(String userId, String deviceId) {
		return UUID.nameUUIDFromBytes((userId + "/" + deviceId).getBytes(StandardCharsets.UTF_8)).toString();
	}
}
