package com.eldanex.core.impl;

import java.nio.file.Path;

/**
 * For the view tests of other packages: the services of a {@link TestDevice}, signed in with no
 * server.
 */
public final class SignedInDevice {

	private SignedInDevice() {
	}

	public static CoreService service(Path dir, String user, String device) throws Exception {
		return new TestDevice(dir, user, device).service;
	}
}
