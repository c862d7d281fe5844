package com.eldanex.base.http.impl;

import com.eldanex.base.http.HttpRequest;
import com.eldanex.base.http.HttpResponse;
import com.eldanex.base.service.EncryptionService;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.MessageService;
import com.eldanex.base.service.PreferencesService;
import com.eldanex.base.util.MessageQ;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The TXNID → Transfer registry behind FederatedTransfer, beside the package-private Transfer.
 */
public final class FederatedTransferImpl {

	private static final Map<String, Transfer> transfers = new ConcurrentHashMap<>();

	private FederatedTransferImpl() {
	}

	public static void addSender(HttpRequest request, HttpResponse response) {
		String txnid = request.getHeader(IUser.TXNID);
		Transfer transfer = null;
		try {
			transfer = transfers.computeIfAbsent(txnid, k -> new Transfer());
			transfer.addSender(request, response, request.getHeaders());
		} finally {
			finish(txnid, transfer, request, response);
		}
	}

	public static void addReceiver(HttpRequest request, HttpResponse response) {
		String txnid = request.getHeader(IUser.TXNID);
		Transfer transfer = null;
		try {
			transfer = transfers.computeIfAbsent(txnid, k -> new Transfer());
			transfer.addReceiver(request, response, request.getHeaders());
		} finally {
			finish(txnid, transfer, request, response);
		}
	}

	/**
	 * A side whose partner never came leaves no transfer behind for a later pair.
	 */
	private static void finish(String txnid, Transfer transfer, HttpRequest request, HttpResponse response) {
		if (transfer != null) {
			transfers.remove(txnid, transfer);
		}
		response.close();
		request.close();
	}

	public static String getXfers() {
		StringBuilder sb = new StringBuilder();
		for (Transfer transfer : transfers.values()) {
			if (transfer.inProgress) {
				sb.append(transfer).append("\n");
			}
		}
		return sb.toString();
	}

	/**
	 * Stops every transfer in progress; both of its callers are then released.
	 */
	public static void close() {
		for (Transfer transfer : transfers.values()) {
			transfer.interrupt();
			transfer.closeStreams();
		}
		transfers.clear();
	}

	static int getBufferSize() {
		return PreferencesService.getIntegerPref(IPreferences.BUFFER_SERVER, IPreferences.BUFFER_SERVER_DEFAULT);
	}

	static int getBuffersCount() {
		return PreferencesService.getIntegerPref(IPreferences.BUFFER_COUNT, IPreferences.BUFFER_COUNT_DEFAULT);
	}

	static void done(String txnid) {
		transfers.remove(txnid);
	}

	/**
	 * Leaves an MSG_XFERABORTED message (content: the TXNID) in the device's queue on this server,
	 * where the device fetches its messages.
	 */
	static void sendAbortMesg(String user, String device, String txnid) throws Exception {
		String queue = MessageService.getContactQ(user, device);
		String message = MessageService.createMessage("Eldanex", "", user, device, IMessage.MSG_XFERABORTED, txnid);
		MessageQ.getInstance().getQ(queue).add(EncryptionService.enCrypt(message, MessageService.getMessageKey(queue)));
	}
}
