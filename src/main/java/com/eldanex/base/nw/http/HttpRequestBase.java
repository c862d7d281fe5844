package com.eldanex.base.nw.http;

import com.eldanex.base.file.HttpTransport;
import com.eldanex.base.http.ChunkedOutputStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * An HTTP/1.1 request written on a raw socket (the SOCKET transport). Streaming mode and headers
 * are set before connect(), which sends the request line and headers; a body then goes to
 * getOutputStream(). The response is read on the first call to getResponse() or getInputStream().
 */
public abstract class HttpRequestBase {

    protected final URL url;
    private SocketConnection connection;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private long fixedLength = -1;
    private boolean chunkedMode = false;
    private OutputStream body;
    private Response response;

    /**
     * The headers of the answer.
     */
    public static final class Response {
        private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        Response() {
        }

        /**
         * -1 when the answer names no length.
         */
        public int getContentLength() {
            try {
                return Integer.parseInt(headers.get("Content-Length"));
            } catch (Exception e) {
                return -1;
            }
        }
    }

    protected HttpRequestBase(URL url) throws Exception {
        this(null, url);
    }

    protected HttpRequestBase(SocketConnection connection, URL url) throws Exception {
        this.connection = connection;
        this.url = url;
    }

    protected abstract String getMethod();

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * The metadata travel encrypted in header h3, as HttpTransport sends them.
     */
    public void setEncryptedHeaders(Map<String, String> map) throws Exception {
        headers.put("h3", HttpTransport.encodeHeaders(map));
    }

    public void setFixedLengthStreamingMode(long length) {
        fixedLength = length;
    }

    public void setChunkedStreamingMode(int chunkLength) {
        chunkedMode = true;
    }

    public void connect() throws Exception {
        if (connection == null) {
            connection = new SocketConnection(url);
        }
        String file = url.getFile().isEmpty() ? "/" : url.getFile();
        StringBuilder sb = new StringBuilder();
        sb.append(getMethod()).append(' ').append(file).append(" HTTP/1.1\r\n");
        sb.append("Host: ").append(url.getHost()).append(url.getPort() != -1 ? ":" + url.getPort() : "").append("\r\n");
        sb.append("User-Agent: Mozilla/5.0 (compatible)\r\n");
        sb.append("Accept: */*\r\n");
        sb.append("Content-Type: application/octet-stream\r\n");
        sb.append("Connection: close\r\n");
        if (chunkedMode) {
            headers.remove("Content-Length");
            sb.append("Transfer-Encoding: chunked\r\n");
        } else if (fixedLength >= 0) {
            headers.put("Content-Length", Long.toString(fixedLength));
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            sb.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        sb.append("\r\n");
        OutputStream out = connection.getOutputStream();
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
        body = chunkedMode ? new ChunkedOutputStream(out) : out;
    }

    public OutputStream getOutputStream() throws Exception {
        return body;
    }

    public Response getResponse() throws Exception {
        if (response == null) {
            body.flush();
            OutputStream out = connection.getOutputStream();
            if (chunkedMode) {
                out.write("0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            }
            out.flush();
            InputStream in = connection.getInputStream();
            response = new Response();
            HttpTransport.readLine(in); // the status line
            String line;
            while ((line = HttpTransport.readLine(in)) != null) {
                HttpTransport.parseHeader(line, response.headers);
            }
        }
        return response;
    }

    /**
     * The body of the answer, to the end of the connection.
     */
    public InputStream getInputStream() throws Exception {
        getResponse();
        return connection.getInputStream();
    }

    public void close() {
        if (connection != null) {
            connection.close();
        }
    }
}
