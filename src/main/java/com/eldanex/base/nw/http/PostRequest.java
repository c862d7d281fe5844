package com.eldanex.base.nw.http;

import java.io.OutputStream;
import java.net.URL;
import java.util.Map;

public class PostRequest extends HttpRequestBase {

    public PostRequest(URL url) throws Exception {
        super(url);
    }

    public PostRequest(URL url, Map<String, String> headers) throws Exception {
        super(url);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            setHeader(header.getKey(), header.getValue());
        }
    }

    @Override
    protected String getMethod() {
        return "POST";
    }

    @Override
    public OutputStream getOutputStream() throws Exception {
        return super.getOutputStream();
    }
}
