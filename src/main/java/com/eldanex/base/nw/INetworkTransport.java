package com.eldanex.base.nw;

import com.eldanex.base.util.Xfer;

import java.util.Map;

/**
 * A way to reach another device over HTTP: HttpTransport (HttpURLConnection) or
 * DefaultNetworkTransport (raw sockets).
 */
public interface INetworkTransport {

    void close();

    String get(String url, Map<String, String> headers, Map<String, String> params, int timeout) throws Exception;

    String post(String url, Map<String, String> headers, String content, String encryptionKey) throws Exception;

    String send(Xfer xfer, String url, Map<String, String> headers) throws Exception;

    String receive(Xfer xfer, String url, Map<String, String> headers) throws Exception;
}
