/*
 * Abstract base for socket-package requests on top of HttpRequestBase that adds no behaviour of
 * its own: both constructors and setEncryptedHeaders only call the parent.
 */
package com.eldanex.base.nw.socket;

import com.eldanex.base.nw.http.HttpRequestBase;
import com.eldanex.base.nw.http.SocketConnection;

import java.net.URL;
import java.util.Map;

public abstract class HttpRequest extends HttpRequestBase {

    protected HttpRequest(URL url) throws Exception {
        super(url);
    }

    protected HttpRequest(SocketConnection connection, URL url) throws Exception {
        super(connection, url);
    }

    @Override
    public void setEncryptedHeaders(Map<String, String> headers) throws Exception {
        super.setEncryptedHeaders(headers);
    }
}
