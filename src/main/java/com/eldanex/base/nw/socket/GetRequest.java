/*
 * Socket-package GetRequest built on the http package's GetRequest; every constructor and both
 * overrides only pass through to the parent, so the behaviour is the parent's.
 */
package com.eldanex.base.nw.socket;

import com.eldanex.base.nw.http.SocketConnection;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

public class GetRequest extends com.eldanex.base.nw.http.GetRequest {

    public GetRequest(URL url) throws Exception {
        super(url);
    }

    public GetRequest(URL url, Map<String, String> headers) throws Exception {
        super(url, headers);
    }

    public GetRequest(SocketConnection connection, URL url) throws Exception {
        super(connection, url);
    }

    /**
     * The boolean is handed to the parent unchanged; its effect on the input stream is defined
     * there.
     */
    public GetRequest(URL url, Map<String, String> headers, boolean autoCloseInputStream) throws Exception {
        super(url, headers, autoCloseInputStream);
    }

    @Override
    protected String getMethod() {
        return super.getMethod();
    }

    @Override
    public InputStream getInputStream() throws Exception {
        return super.getInputStream();
    }
}
