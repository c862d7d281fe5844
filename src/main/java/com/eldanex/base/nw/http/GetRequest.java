package com.eldanex.base.nw.http;

import com.eldanex.base.util.AutoCloseInputStream;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

public class GetRequest extends HttpRequestBase {

    private boolean autoCloseInputStream = false;

    public GetRequest(URL url) throws Exception {
        super(url);
    }

    public GetRequest(URL url, Map<String, String> headers) throws Exception {
        super(url);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            setHeader(header.getKey(), header.getValue());
        }
    }

    public GetRequest(SocketConnection connection, URL url) throws Exception {
        super(connection, url);
    }

    /**
     * autoCloseInputStream: the body stream closes itself at its end.
     */
    public GetRequest(URL url, Map<String, String> headers, boolean autoCloseInputStream) throws Exception {
        this(url, headers);
        this.autoCloseInputStream = autoCloseInputStream;
    }

    @Override
    protected String getMethod() {
        return "GET";
    }

    @Override
    public InputStream getInputStream() throws Exception {
        InputStream in = super.getInputStream();
        return autoCloseInputStream ? new AutoCloseInputStream(in) : in;
    }
}
