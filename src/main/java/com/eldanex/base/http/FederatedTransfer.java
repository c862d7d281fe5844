package com.eldanex.base.http;

import com.eldanex.base.http.impl.FederatedTransferImpl;

/**
 * Relay pairing on this server: a sender (/b4/sfx) and a receiver (/b4/rfx) that name the same
 * TXNID are joined and the sender's body is piped to the receiver (http.impl.Transfer). Each call
 * blocks until its transfer ends, then closes its request and response.
 */
public final class FederatedTransfer {

	private FederatedTransfer() {
	}

	public static void addSender(HttpRequest request, HttpResponse response) {
		FederatedTransferImpl.addSender(request, response);
	}

	public static void addReceiver(HttpRequest request, HttpResponse response) {
		FederatedTransferImpl.addReceiver(request, response);
	}

	/**
	 * One line per transfer in progress.
	 */
	public static String getXfers() {
		return FederatedTransferImpl.getXfers();
	}

	public static void close() {
		FederatedTransferImpl.close();
	}
}
