package com.eldanex.base.nw.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

import javax.net.ssl.SSLSocketFactory;

/**
 * One TCP (or TLS, for https) connection to the host and port of a URL; timeouts as in
 * HttpTransport (connect 60 s, read 65 s).
 */
public class SocketConnection {

    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;

    public SocketConnection(URL url) throws Exception {
        boolean https = "https".equalsIgnoreCase(url.getProtocol());
        int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
        socket = https ? SSLSocketFactory.getDefault().createSocket() : new Socket();
        socket.connect(new InetSocketAddress(url.getHost(), port), 60000);
        socket.setSoTimeout(65000);
        socket.setTcpNoDelay(true);
        in = new BufferedInputStream(socket.getInputStream());
        out = new BufferedOutputStream(socket.getOutputStream());
    }

    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public void close() {
        try {
            socket.close();
        } catch (Exception e) {
        }
    }
}
