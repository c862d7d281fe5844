/*
 * Runs FileTransferUtil.transferBuffered between in-memory streams and network streams, so data
 * moves without any real file. download reads an HTTP GET from the peer's self-receive address
 * into a ByteBufferOutputStream. upload copies a ByteBufferInputStream into a stream the caller
 * supplies, and runBenchmark goes from memory to memory. download and upload replace the public
 * xfer field on each call, so it always refers to the latest of their transfers.
 */
package com.eldanex.core.impl;

import com.eldanex.base.file.FileTransferUtil;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.util.Xfer;
import com.eldanex.core.service.IService;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.HashMap;
import java.util.Map;

public class TransferBridge {
    private IService service;
    private String remoteHost;
    private String remotePath;
    private int remotePort;
    private int chunkSize;

    public Xfer xfer;

    public void download(IService service, int chunkSize, String key, String targetfolderId) throws Exception {
        // The Xfer is built with fixed identifiers and an empty File. Event publishing is switched
        // off before the transfer is marked started, so the copy does not publish transfer events.
        xfer = new Xfer("A", "AD", "AA",
                "B", "BD", "BB", "BW",
                "10234", "12345",
                new File(""), chunkSize,
                0L, IFile.FILE_STATUS_PENDING_RECEIVE,
                true, 0);
        xfer.publishEvents = false;
        xfer.setXferStarted();
        PeerEndpoint peerEp = new PeerEndpoint(service, key, targetfolderId);
        // The URL is protocol and host, then ":port" only when the port is not "80", then "/b4/",
        // the context and "?bwr=true". For example, port "8080" and context "c" give
        // protocol+host+":8080/b4/c?bwr=true".
        StringBuilder urlBuffer = new StringBuilder();
        urlBuffer.append(peerEp.ftProtocolSelfReceive);
        urlBuffer.append(peerEp.ftIPSelfReceive);
        if(!peerEp.ftPortSelfReceive.equalsIgnoreCase("80")){
            urlBuffer.append(":");
            urlBuffer.append(peerEp.ftPortSelfReceive);
        }
        urlBuffer.append("/");
        urlBuffer.append("b4");
        urlBuffer.append("/");
        urlBuffer.append(peerEp.ftContextSelfReceive);
        urlBuffer.append("?bwr=true");
        Map<String, String> headers = new HashMap<String, String>();
        HttpURLConnection conn = NetworkService.createHttpConnection(
                urlBuffer.toString(), "GET", headers);
        ByteBufferOutputStream outstream = new ByteBufferOutputStream(chunkSize);
        WritableByteChannel writer = Channels.newChannel(outstream);
        ReadableByteChannel reader = Channels.newChannel(conn.getInputStream());
        // The finally closes both channels whether the copy succeeds or throws.
        try {
            ByteBuffer buff = ByteBuffer.allocate(10485760);
            FileTransferUtil.transferBuffered(xfer, buff, reader, writer);
            outstream.flush();
        } finally {
            reader.close();
            writer.close();
        }
    }

    public void upload(OutputStream outstream, int chunkSize) throws Exception {
        xfer = new Xfer("A", "AD", "AA",
                "B", "BD", "BB", "BW",
                "10234", "12345",
                new File(""), chunkSize, 0L, IFile.FILE_STATUS_PENDING_SEND,
                true, 0);
        xfer.publishEvents = false;
        xfer.setXferStarted();
        // The in-memory source is sized by chunkSize, and the data goes through one fixed-size
        // ByteBuffer allocated per call.
        ByteBufferInputStream instream = new ByteBufferInputStream(chunkSize);
        WritableByteChannel writer = Channels.newChannel(outstream);
        ReadableByteChannel reader = Channels.newChannel(instream);
        ByteBuffer buff = ByteBuffer.allocate(10485760);
        FileTransferUtil.transferBuffered(xfer, buff, reader, writer);
        outstream.flush();
        reader.close();
        writer.close();
    }

    /**
     * Memory-to-memory run with a chunk size of 1024*1024*1024 bytes and a 256 KiB copy buffer;
     * any exception is swallowed.
     */
    private static void runBenchmark(){
        try{
            int chunkSize = 1024 * 1024 * 1024;
            Xfer xfer = new Xfer("A", "AD", "AA",
                    "B", "BD", "BB", "BW",
                    "10234", "12345",
                    new File(""), chunkSize, 0L, IFile.FILE_STATUS_PENDING_SEND,
                    true, 0);
            xfer.publishEvents = false;
            xfer.setXferStarted();
            ByteBufferInputStream instream = new ByteBufferInputStream(chunkSize);
            ByteBufferOutputStream outstream = new ByteBufferOutputStream(chunkSize);
            WritableByteChannel writer = Channels.newChannel(outstream);
            ReadableByteChannel reader = Channels.newChannel(instream);
            ByteBuffer buff = ByteBuffer.allocate(256 * 1024);
            FileTransferUtil.transferBuffered(xfer, buff, reader, writer);
            outstream.flush();
            reader.close();
            writer.close();
        }catch(Exception e){
        }
    }
}
