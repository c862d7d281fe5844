/*
 * Runs a single-instance HTTP listener on a given port and hands each accepted connection to a
 * worker pool. The static start method closes any previous instance, opens the server socket and
 * starts this thread, whose run loop accepts sockets until the running flag drops or accept fails.
 * Each ConnectionHandler wraps the socket in a ServerRequest and ServerResponse and routes by URI
 * substring to the service's HTTP, network or file-transfer services or to FederatedTransfer. It
 * then closes the response, request and socket, unless a long-running federated transfer has taken
 * them over.
 */
package com.eldanex.core.impl;

import com.eldanex.base.http.FederatedTransfer;
import com.eldanex.base.http.HttpRequest;
import com.eldanex.base.http.HttpResponse;
import com.eldanex.base.service.LogService;
import com.eldanex.core.service.IService;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

/*
 * Purpose:
 * A multi-threaded server, handler and request/response classes for serving HTTP requests and responses
 */
public final class LocalHttpServer extends Thread {

    private ServerSocket serverSocket;
    private ExecutorService workerPool;
    /**
     * Cleared by closeAll and by a failed accept, which ends the run loop.
     */
    private AtomicBoolean running = new AtomicBoolean(true);
    /**
     * Shared across calls and guarded by the synchronized start and shutdown methods; closeAll
     * also resets it to null.
     */
    private static LocalHttpServer instance = null;
    private int port;
    private String label;
    private char separator;
    private char delimiter;
    private String prefix;
    private byte[] lineBreak = "\r\n".getBytes();
    private String host;
    private String name;
    private String path;
    /**
     * Package-private so that each ConnectionHandler can reach the services through its owner
     * reference.
     */
    IService service;

    private LocalHttpServer(IService s, int p) throws Exception {
        port = p;
        service = s;
    }

    /**
     * Any running server is closed before the new one is built, so at most one listener is held in
     * instance after this returns.
     */
    public static synchronized void start(IService s, int p) throws Exception {
        if (instance != null) {
            instance.closeAll();
            instance = null;
        }
        instance = new LocalHttpServer(s, p);
        instance.listen();
    }

    private void listen() throws Exception {
        //Listen for HTTP requests
        serverSocket = new ServerSocket(port);
        serverSocket.setReuseAddress(true);
        //read in parallel
        workerPool = Executors.newCachedThreadPool();
        running.set(true);
        // This is the inherited Thread.start, which runs run() on a new thread; it is not a
        // recursive call to the static start(IService, int).
        start();
    }

    /**
     * If no instance exists, the null dereference is swallowed by the catch.
     */
    public static synchronized void shutdown() {
        try {
            instance.closeAll();
        } catch (Throwable tt) {
        }
    }

    /**
     * The order matters: workers are stopped and federated connections closed first, then the flag
     * is cleared, and closing the server socket is what unblocks a pending accept.
     */
    private void closeAll() {
        try {
            workerPool.shutdownNow();
        } catch (Exception e) {
        }

//        force close all other connections
        FederatedTransfer.close();

//        force exit the current thread, so no more messages will be read
        try {
            running.set(false);
            // Interrupting does not wake a thread blocked in ServerSocket.accept; the close below
            // makes accept throw, and run then exits.
            this.interrupt();
        } catch (Exception e) {
        }
        //okay to call this again
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (Exception e) {
        }
        try {
            if (workerPool != null) {
                workerPool.shutdownNow();
            }
        } catch (Exception e) {
        }
        instance = null;
    }

    @Override
    public final void run() {
        while (running.get()) {
            try {
                // Blocks until a client connects; each socket is handed off immediately so the
                // loop can accept the next one.
                Socket local = serverSocket.accept();
                workerPool.execute(new ConnectionHandler(local));
            } catch (Exception e) {
                // Any accept failure, including the one caused by closing the socket, stops the
                // listener permanently.
                running.set(false);
                break;
            }
        }
    }

    final class ConnectionHandler implements Runnable {

        private Socket socket;
        private LocalHttpServer owner = LocalHttpServer.this;

        public ConnectionHandler(Socket s) {
            socket = s;
            try {
                // 65000 ms gives a 65-second read timeout, so a silent client cannot hold a worker
                // thread forever.
                socket.setSoTimeout(65000);
                socket.setTcpNoDelay(true);
                socket.setReuseAddress(true);
            } catch (Exception e) {
            }
        }

        @Override
        public final void run() {
            ServerRequest request = null;
            ServerResponse response = null;
            // Set to false only for the rfx and sfx routes, where FederatedTransfer keeps the
            // request and response open beyond this method.
            boolean close = true;
            try {
                request = new ServerRequest(socket);
                response = new ServerResponse(socket);
                if (request.getURI().startsWith("/b")) {
                    // The checks run in order and use substring matching, so "/bx/pm/sdx" goes to
                    // putMessage, because "x/pm" is tested before "sdx".
                    if (request.getURI().contains("x/pm")) {
                        owner.service.getHttpService().putMessage(request, response);
                    } else if (request.getURI().contains("x/gm")) {
                        owner.service.getHttpService().getMessage(request, response);
                    } else if (request.getURI().contains("sdx")) {
                        request.setChunked(false);
                        owner.service.getHttpService().post(request, response);
                    } else if (request.getURI().contains("rdx")) {
//                        ping handling
                        if (request.getParameter("ping") != null) {
                            response.writeHeaders();
                            response.print("Fileshare is On");
                            response.print(". " + new Date());
                            response.print(". " + owner.service.getNetworkService().getSelfDeviceID());
                            response.flush();
                        } else if (request.getParameter("bwr") != null) {
                            try {
                                TransferBridge tb = new TransferBridge();
                                response.writeHeaders();
                                // The limit passed is 1024*1024*1024 = 1,073,741,824 bytes; a
                                // failure during the upload is swallowed here.
                                tb.upload(response.getOutputStream(), 1024 * 1024 * 1024);
                            } catch (Exception e) {
                            }

                        } else {
                            response.setChunked(false);
                            owner.service.getHttpService().get(request, response);
                        }
                    } else if (request.getURI().contains("stats")
                            && request.getParameter("c") != null
                            && request.getParameter("c").equalsIgnoreCase("STATS_ACCESS_CODE")) {
                        // Served only when the URI contains "stats" and parameter c equals the
                        // literal code, compared ignoring case.
                        response.writeHeaders();
                        response.print(owner.service.getFileTransferService().printXfersInProgress());
                        response.print(FederatedTransfer.getXfers());
                        response.flush();
                    } else if (request.getURI().contains("/x/a")) {
//                        Action handling
                        owner.service.getHttpService().action(request, response);
                    } else if (request.getURI().contains("rfx")) {
//                        Federation Receiver File Transfer (long running)
                        FederatedTransfer.addReceiver(request, response);
                        close = false;
                    } else if (request.getURI().contains("sfx")) {
//                        Federation Sender File Transfer (long running)
                        request.setChunked(false);
                        FederatedTransfer.addSender(request, response);
                        close = false;
                    } else {
//                        unknown url
//                        slow the guy down
                        Thread.sleep(5000);
                        // Reached after the five-second sleep; an unmatched "/b" path gets an
                        // empty 500 response.
                        response.setStatus("500");
                        response.writeHeaders();
                        response.flush();
                    }
                } else {
//                    slow the guy down
                    Thread.sleep(5000);
//                    invalid url
                    response.setStatus("500");
                    response.writeHeaders();
                    response.flush();
                }
            } catch (Throwable e) {
                // Logs every failure, including one from building the request, in which case
                // request is null.
                logError("run", e, request);
            }
            if (close) {
                try {
                    // If construction failed, response or request may be null; the resulting
                    // exceptions are caught so that the socket close still runs.
                    response.close();
                } catch (Exception e) {
                }
                try {
                    request.close();
                } catch (Exception e) {
                }
                try {
                    socket.close();
                } catch (Exception e) {
                }
            }
        }
    }

    final class ServerRequest extends HttpRequest {

        private Socket socket;
        private LocalHttpServer owner;

        public ServerRequest(Socket s) throws Exception {
            // Only the stream is passed to HttpRequest; the socket and owner fields here stay
            // unset.
            super(s.getInputStream());
        }
    }

    final class ServerResponse extends HttpResponse {

        private Socket socket;
        private LocalHttpServer owner;

        public ServerResponse(Socket s) throws Exception {
            super(s.getOutputStream());
        }

        @Override
        public final void writeHeaders() throws Exception {
            String status = getStatus();
            // A status left unset defaults to 200.
            print("HTTP/1.1 " + ((status == null) ? "200" : status));
            print("\r\n");
            print("Server: Jetty(9.0.0)");
            print("\r\n");
            Map<String, String> headers = getHeaders();
            Iterator<String> i = headers.keySet().iterator();
            while (i.hasNext()) {
                String key = i.next();
                try {
                    // A header that fails to print is skipped so the remaining headers are still
                    // sent.
                    print(key + ":" + headers.get(key));
                    print("\r\n");
                } catch (Exception e) {
                }
            }
            print("\r\n");
            os.flush();
            // Clearing makes a second call to writeHeaders send only the status and Server lines.
            headers.clear();
        }

        @Override
        public final void print(String data) throws Exception {
            // Uses the platform default charset, and every print flushes through write.
            write(data.getBytes());
        }

        @Override
        public final void write(byte[] data) throws Exception {
            // Flushing after every write sends each fragment at once.
            os.write(data);
            flush();
        }
    }

    /**
     * Casts each byte to a char directly, so only single-byte text prints correctly.
     */
    private static void printBytes(byte[] buf, int count) {
        for (int i = 0; i < count; i++) {
            System.out.print((char) buf[i]);
        }
    }

    private static void reserved() throws Exception {
    }

    private static void printStream(InputStream in, long max) throws Exception {
        int read;
        long count;
        count = 0;
        // Stops at end of stream or after max characters; with max 0 or negative the count never
        // equals it, so the whole stream is printed.
        while ((read = in.read()) != -1) {
            System.out.print((char) read);
            if ((++count) == max) {
                break;
            }
        }
    }

    private static void logError(String context, Throwable e, HttpRequest request) {
        StringBuilder s = new StringBuilder();
        s.append("WS.").append(context);
        s.append(", E:").append(e);
        // The call trace is taken with argument 6 and appended after the exception.
        String trace = LogService.getCallTrace(6);
        s.append("\nt:").append(trace);
        try {
            // With a null request the exception is caught and the H: section is left empty.
            s.append("\nH:").append(request.getHeaders());
        } catch (Exception e1) {
        }
        LogService.log(s.toString(), Level.SEVERE);
    }
}
