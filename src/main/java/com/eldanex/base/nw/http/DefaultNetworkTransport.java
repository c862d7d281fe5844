/*
 * Moves data between this client and a server over HTTP using the http package's GetRequest and
 * PostRequest. It does this in four ways: get builds a query string and reads a plain text reply,
 * post encrypts a string body with the conversation id and decrypts the reply, and send and
 * receive stream an Xfer's file bytes out or in through FileTransferUtil. Each of these four opens
 * a request, passes the headers to setEncryptedHeaders, connects, does its I/O and closes the
 * request in a finally block, whether it succeeds or fails. The static errorCount is shared by all
 * instances: every failure increments it, and a success in get, send or receive sets it back to
 * zero.
 */
package com.eldanex.base.nw.http;

import com.eldanex.base.file.Crypto;
import com.eldanex.base.file.FileTransferUtil;
import com.eldanex.base.nw.INetworkTransport;
import com.eldanex.base.service.IErrors;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.PreferencesService;
import com.eldanex.base.util.Xfer;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.zip.Deflater;

/**
 * This class sends/receives a file over HTTP requests. Data objects can also
 * be posted encrypted.
 */
public final class DefaultNetworkTransport implements INetworkTransport {

    /**
     * Counts failures since the last successful get, send or receive; being static and atomic, it
     * is shared by every instance and updated without locking.
     */
    private static AtomicInteger errorCount = new AtomicInteger(0);
    private static final String SUCCESS_RESPONSE = "<?xml version=\"1.0\"?><response><status>success</status></response>";
    
    public DefaultNetworkTransport() {
    }

    @Override
    public final void close() {
        // Calling close always throws, so callers must not rely on it; each request is closed
        // inside the method that opened it.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public final String get(String url, Map<String, String> headers, Map<String, String> nameValuePairs, int rows)
            throws Exception {

        String response = null;
        GetRequest request = null;
        try {
            // Joins the pairs as name=value separated by '&', URL-encoding only the values in
            // UTF-8, so {q: "a b"} gives "q=a+b"; the counter i suppresses the '&' after the last
            // pair.
            StringBuilder params = new StringBuilder();
            int i = 0;
            for (String param : nameValuePairs.keySet()) {
                params.append(param).append("=").append(URLEncoder.encode(nameValuePairs.get(param), "UTF-8"));
                if (i < nameValuePairs.size() - 1) {
                    params.append("&");
                }
                i++;
            }
            // The '?' is appended even when there are no pairs, which leaves a bare trailing '?'.
            url += "?" + params.toString();
            request = new GetRequest(new URL(url));
            request.setEncryptedHeaders(headers);
            request.connect();
            response = FileTransferUtil.readString(request.getInputStream());
            errorCount.set(0);
        } catch (Exception e) {
            errorCount.incrementAndGet();
            // The message carries the error code, the full url with its query and the cause's
            // summary, and the original exception is kept as the cause.
            String msg = IErrors.CODE.CONNECTION_RECEIVE_ERROR + ", url: " + url + ", err: " + e.getMessage() + ", cause:" + e.getCause() + ", class:" + e.getClass();

            throw new Exception(msg, e);

        } finally {
            if (request != null) {
                request.close();
            }
        }
        return response;
    }

    /**
     * Numbers post requests across the whole process; each post takes the next value, starting at
     * 1, whether or not the value is sent.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);

    @Override
    public final String post(String url, Map<String, String> headers, String content, String conversationid)
            throws Exception {

        long elaps = System.currentTimeMillis();
        String response = null;
        HttpRequestBase request = null;
        final String sessionid = Integer.toString(requestCounter.incrementAndGet());
        try {
            // The body is encrypted with conversationid as the key before anything is sent, so its
            // length is known for the headers below; the same id decrypts the reply.
            byte[] postContent = Crypto.encrypt(content, conversationid);//push content.
            request = new PostRequest(new URL(url));
            // The caller's headers map is changed in place: it gains the encrypted size and the
            // encrypted flag before being handed to setEncryptedHeaders.
            headers.put(IFile.SIZE, Long.toString(postContent.length));//send size of encrypted content.
            headers.put(INetwork.ENCRYPTED, Boolean.TRUE.toString());
            request.setHeader("Content-Length", Long.toString(postContent.length));
            // Only urls containing "x/gm" get the plain session id header taken from
            // requestCounter.
            if (url.contains("x/gm")) {
                request.setHeader(INetwork.SESSIONID, sessionid);
            }
            request.setEncryptedHeaders(headers);
            request.connect();
            request.getOutputStream().write(postContent);
            // For urls containing "x/pm" the reply is never read, and the fixed success document
            // is returned instead.
            if (url.contains("x/pm")) {
                // push requests are not read back
                response = SUCCESS_RESPONSE;
            } else {
                // A positive content length bounds decryption to that many bytes; zero or a
                // negative value makes decryptStream read until the stream ends.
                int contentLength = request.getResponse().getContentLength();
                if (contentLength > 0) {
                    response = Crypto.decryptStream(request.getInputStream(), conversationid, contentLength);
                } else {
                    response = Crypto.decryptStream(request.getInputStream(), conversationid);//pull content.
                }
            }
        } catch (Exception e) {
            // Unlike get, send and receive, a successful post leaves the count unchanged.
            errorCount.incrementAndGet();
            String msg = IErrors.CODE.CONNECTION_SEND_ERROR + ", url: " + url + ", err: " + e.getMessage() + ", cause:" + e.getCause() + ", class:" + e.getClass();

            throw new Exception(msg, e);

        } finally {
            if (request != null) {
                request.close();
            }
        }
        return response;
    }

    @Override
    public final String send(Xfer xfer, String url, Map<String, String> headers)
            throws Exception {
        // Encryption and compression are switched off on the Xfer itself, with a warning, so the
        // caller's Xfer stays plain after this call.
        if (xfer.isEncrypted() || xfer.isCompressed()) {
            LogService.log("sockets do not support encryption or compression yet.", Level.WARNING);
            xfer.setEncrypted(false);
            xfer.setCompression(Deflater.NO_COMPRESSION);
        }
        // The transfer id goes in the TXNID header, which again changes the caller's map.
        headers.put("TXNID", xfer.xferid);
        // When the preferences are unset, buffer size defaults to 262144 bytes (256 KiB) and
        // buffer count to -1; both values go straight to FileTransferUtil.sendFile.
        int buffSize = PreferencesService.getIntegerPref(IPreferences.BUFFER, 262144);
        int buffcount = PreferencesService.getIntegerPref(IPreferences.BUFFER_COUNT, -1);
        String response = "OK";
        PostRequest request = null;
        try {
            request = new PostRequest(new URL(url));
            if (!xfer.isCompressed() && !xfer.isEncrypted()) {
                // A plain transfer declares its exact length up front as the bytes from offset to
                // the end, so size 1000 with offset 400 sends 600.
                request.setFixedLengthStreamingMode(xfer.size - xfer.offset);
            } else {
                request.setChunkedStreamingMode(262144);
            }
            request.setEncryptedHeaders(headers);
            request.connect();
            FileTransferUtil.sendFile(xfer, buffSize, buffcount, request.getOutputStream());
            errorCount.set(0);
        } catch (Exception e) {
            errorCount.incrementAndGet();
            String msg = e.getMessage();
            // The new exception keeps only the original message with the url appended.
            throw new Exception(msg + ", url:" + url + ", url:" + url);
        } finally {
            if (request != null) {
                request.close();
            }
        }
        // Always returns the constant "OK"; failure is reported only by the thrown exception.
        return response;

    }

    @Override
    public final String receive(Xfer xfer, String url, Map<String, String> headers) throws Exception {
        if (xfer.isEncrypted() || xfer.isCompressed()) {
            LogService.log("sockets do not support encryption or compression yet.", Level.WARNING);
            xfer.setEncrypted(false);
            xfer.setCompression(Deflater.NO_COMPRESSION);
        }
        String response = "OK";
        long start = System.currentTimeMillis();
        GetRequest request = null;
        headers.put("TXNID", xfer.xferid);
        int buffSize = PreferencesService.getIntegerPref(IPreferences.BUFFER, 262144);
        int buffcount = PreferencesService.getIntegerPref(IPreferences.BUFFER_COUNT, -1);
        try {
            request = new GetRequest(new URL(url));
            request.setEncryptedHeaders(headers);
            request.connect();
            if (xfer.isCompressed() || xfer.isEncrypted()) {
                request.setChunkedStreamingMode(262144);
            }
            // Bytes read from the response stream are written into the Xfer's file, using the same
            // buffer preferences as send.
            FileTransferUtil.receiveFile(xfer, buffSize, buffcount, request.getInputStream());
            errorCount.set(0);
        } catch (Throwable e) {
            errorCount.incrementAndGet();
            throw e;
        } finally {
            if (request != null) {
                request.close();
            }
        }

        return response;
    }

}
