/*
 * Socket-package PostRequest extending the http package's PostRequest; its constructors and both
 * overrides only delegate, so requests behave exactly as the parent's do.
 */
package com.eldanex.base.nw.socket;

import java.io.OutputStream;
import java.net.URL;
import java.util.Map;

public class PostRequest extends com.eldanex.base.nw.http.PostRequest {

    public PostRequest(URL url) throws Exception {
        super(url);
    }

    public PostRequest(URL url, Map<String, String> headers) throws Exception {
        super(url, headers);
    }

    @Override
    protected String getMethod() {
        return super.getMethod();
    }

    @Override
    public OutputStream getOutputStream() throws Exception {
        return super.getOutputStream();
    }
}
