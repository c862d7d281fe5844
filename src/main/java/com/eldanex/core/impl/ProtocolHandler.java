/*
 * Receives peer messages, runs each on a worker pool chosen by sender and device, and routes it by
 * topic to a handler that updates local services, publishes events or replies. handleMessage2
 * drops the message unless a service is attached and the user service allows transfers, then
 * queues dispatch on the pool for that sender and device. dispatch ignores senders that are not
 * connected contacts, prefers an IProtocol registered for the exact topic, and otherwise picks a
 * built-in handler by comparing topics without regard to case. Handlers read fields from the
 * XMLObject and call the files, spaces, contacts, chat and transfer services, or send results back
 * to the sender or to a proxy queue. handleCompletedMsgs runs under a lock shared by all pools,
 * and shutdown stops the pools and detaches the service.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.EventService;
import com.eldanex.base.service.FileService;
import com.eldanex.base.service.FileTransferService;
import com.eldanex.base.service.IErrors;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IStrings;
import com.eldanex.base.service.IUsage;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.util.Base64;
import com.eldanex.base.util.Xfer;
import com.eldanex.base.xml.Node;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IProtocol;
import com.eldanex.core.service.IService;
import com.eldanex.core.service.WebAppsService;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

/**
 * Not thread-confined: dispatch runs on many pool threads at once, so anything shared here is
 * reached concurrently unless a handler takes the lock.
 */
final class ProtocolHandler {
    /**
     * Set to null by shutdown; the guard in handleMessage2 then drops every later message.
     */
    IService service;
    /**
     * Keyed by exact topic string; setProtocol adds and removes entries, and dispatch reads them
     * from pool threads.
     */
    Map<String,IProtocol> protocols = new HashMap();
    AtomicLong counter = new AtomicLong(0);
    /**
     * One pool per sender-plus-device key, created lazily by executorFor; entries stay in the map
     * until shutdown stops their pools.
     */
    private Map<String,ExecutorService> executors = Collections.synchronizedMap(new HashMap<String,ExecutorService>());
    /**
     * Held for the whole of handleCompletedMsgs, so at most one completion batch is processed at a
     * time across all pools.
     */
    private Object lock = new Object();

    public ProtocolHandler(IService service) {
        super();
        this.service = service;
    }

    /**
     * Creates the pool on first use of a key inside the map's own monitor, so two threads asking
     * for the same new key get the same pool instead of each creating one.
     */
    private ExecutorService executorFor(String fromID) {
        ExecutorService xs;
        synchronized (executors) {
            xs = executors.get(fromID);
            if (xs==null) {
                // Core and maximum size are both 4 over an unbounded queue, so the pool never
                // grows past four threads and extra messages wait in the queue; up to four
                // messages from one device can run at once and may finish out of order.
                ThreadPoolExecutor pool = new ThreadPoolExecutor(4, 4, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
                // Lets even core threads exit after 60 idle seconds, so pools for quiet devices
                // keep no threads alive while staying in the map.
                pool.allowCoreThreadTimeOut(true);
                xs = pool;
                executors.put(fromID,xs);
            }
        }
        return xs;
    }
    /**
     * Stops every pool before clearing protocols and dropping the service, so queued dispatches
     * can still use them during the grace period.
     */
    public final void shutdown() {
        synchronized (executors) {
            Iterator<ExecutorService> it = executors.values().iterator();
            while (it.hasNext()) {
                ExecutorService xs = it.next();
                try {
                    // shutdown refuses new tasks but lets queued ones run; each pool then gets up
                    // to ten seconds to drain before shutdownNow interrupts its workers.
                    xs.shutdown();
                    try {
                        if (!xs.awaitTermination(10L, TimeUnit.SECONDS)) {
                            xs.shutdownNow();
                        }
                    } catch (InterruptedException e) {
                        // An interrupt while waiting also forces immediate shutdown, so a stuck
                        // pool does not stall the rest of the loop.
                        xs.shutdownNow();
                    }
                } catch (Exception e) {}
            }
        }
        try { protocols.clear(); } catch (Exception e) {}
        try { service = null; } catch (Exception e) {}
    }
    /**
     * Passing null unregisters the topic, so dispatch falls back to the built-in handlers for it.
     */
    public final void setProtocol(String topic, IProtocol protocol) {
        if (protocol==null)
            protocols.remove(topic);
        else
            protocols.put(topic,protocol);
    }

    /**
     * Returns at once on the caller's thread; the actual work runs later on a pool thread, and any
     * failure while queueing is swallowed.
     */
    public final void handleMessage2(final XMLObject json) {
        try {
            // With no service, no user service or transfers disallowed, the message is dropped
            // silently, not queued.
            if (service!=null && service.getUserService()!=null && service.getUserService().allowTransfers()) {
                long start = System.currentTimeMillis();
                final String from = json.getNodeText("/"+IUser.FROM);
                String deviceFromID = json.getNodeText("/"+IUser.DEVICEIDFROM);
                String topic = json.getNodeText("/"+IMessage.TOPIC);
                // messages from one device are handled on that device's own pool
                Runnable r = new Runnable() {
                    public void run() {
                        dispatch(json);
                    }
                };
                // The key is the sender ID joined directly to the device ID, for example "u1" and
                // "d2" give "u1d2", so each device of a contact gets its own pool.
                executorFor(from+deviceFromID).execute(r);
            }
        } catch (Exception e) {
        }
    }
    /**
     * Follows the same steps as handleMessage2: the same transfer guard, then dispatch queued on
     * the pool for the sender and device.
     */
    private void handleAsync(final XMLObject json) {
        try {
            if (service!=null && service.getUserService()!=null && service.getUserService().allowTransfers()) {
                long start = System.currentTimeMillis();
                final String from = json.getNodeText("/"+IUser.FROM);
                String deviceFromID = json.getNodeText("/"+IUser.DEVICEIDFROM);
                String topic = json.getNodeText("/"+IMessage.TOPIC);
                Runnable r = new Runnable() {
                    public void run() {
                        dispatch(json);
                    }
                };
                executorFor(from+deviceFromID).execute(r);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs on a pool thread; the sender fields start as empty strings so the error log below can
     * print them even if reading the message fails.
     */
    private void dispatch(XMLObject json) {
        String from="", fromDevice="", topic="";
        try {
            from = json.getNodeText("/"+IUser.FROM);
            fromDevice = json.getNodeText("/"+IUser.DEVICEIDFROM);
            topic = json.getNodeText("/"+IMessage.TOPIC);
            long start = System.currentTimeMillis();
            // Every topic, logout and force-logout included, needs a connected contact as sender;
            // anything else is only logged as a warning.
            boolean verified = service.getContactsService().isContactConnected(from);
            if (verified)  {
                // The registry lookup is exact and case-sensitive and comes first, so a protocol
                // registered under a built-in topic name replaces that built-in handler.
                if (protocols.containsKey(topic)) {
                    protocols.get(topic).handleMessage(from,fromDevice,topic,json);
                } else if (topic.equalsIgnoreCase(IMessage.MSG_UPDATES_SENT)) {
                    handleUpdatesSent(json);
                } else if (topic.equalsIgnoreCase(IMessage.MSG_PING)) {
                    handlePing(json);
                } else if (topic.equalsIgnoreCase(IMessage.MSG_PONG)) {
                    handlePong(json);
                } else if (topic.equalsIgnoreCase(IMessage.MSG_SENDFILE)) {
                    handleSendFile(json);
                } else if (topic.equalsIgnoreCase(IMessage.MSG_FILERCVD_ACK)) {
                    handleFileRcvdAck(json);
                } else if (topic.equalsIgnoreCase(IMessage.MSG_COMPLETEDMSGS)) {
                    handleCompletedMsgs(json);
                } else if (topic.equalsIgnoreCase(IMessage.MSG_SEND_UPDATES)) {
                    handleSendUpdates(json);
                } else if (topic.equalsIgnoreCase(IMessage.MSG_PROXY_SEND_SPACE)) {
                    handleProxySendSpace(json);
                } else if (topic.equalsIgnoreCase(IMessage.MSG_PROXY_REQ_PING)) {
                    handleProxyReqPing(json);
                } else if (topic.equalsIgnoreCase(IMessage.MSG_PROXY_RCV_FILE)) {
                    handleProxyRcvFile(json);
                } else if (topic.equalsIgnoreCase(IMessage.MSG_DOAUTH)) {
                    doAuth();
                } else if (topic.equalsIgnoreCase(IMessage.MSG_CONTACT_LOGOUT)) {
                    try {
                        String fromID = json.getNodeText("/"+IUser.FROM);
                        String deviceIDFrom = json.getNodeText("/"+IUser.DEVICEIDFROM);
                        service.getContactsService().setOnlineStatus(fromID, deviceIDFrom, false);
                    } catch (Exception e) {}
                } else if (topic.equalsIgnoreCase(IMessage.MSG_CHAT))
                    handleChat(json);
                else if (topic.equalsIgnoreCase(IMessage.MSG_CHAT_READ))
                    handleChatRead(json);
                else if (topic.equalsIgnoreCase(IMessage.MSG_NOMESSAGE)) {
                } else if (topic.equalsIgnoreCase(IMessage.MSG_SENDERSPACEREMOVED))
                    handleSenderSpaceRemoved(json);
                else if (topic.equalsIgnoreCase(IMessage.MSG_SENDERFILEREMOVED))
                    handleSenderFileRemoved(json);
                else if (topic.equalsIgnoreCase(IMessage.MSG_SYNCFILEREMOVED))
                    handleSyncFileRemoved(json);
                else if (topic.equalsIgnoreCase(IMessage.MSG_SYNCFILEREMOVED_ACK))
                    handleSyncFileRemovedAck(json);
                else if (topic.equalsIgnoreCase(IMessage.MSG_XFERABORTED))
                    handleXferAborted(json);
                else if (topic.equalsIgnoreCase(IMessage.MSG_SPACE))
                    handleSpace(json);
                else if (topic.equalsIgnoreCase(IMessage.MSG_ACCOUNTDEACTIVATED))
                    handleAccountDeactivated(json);
                else if (topic.equalsIgnoreCase(IMessage.MSG_RESTART))
                    noOp();
                else if (topic.equalsIgnoreCase(IMessage.MSG_FORCELOGOUT))
                    handleForceLogout(json);
                else if (topic.equalsIgnoreCase(IMessage.MSG_VERSIONMISMATCH))
                    handleVersionMismatch();
                else if (topic.equalsIgnoreCase(IMessage.MSG_PROXY_SEND_COMMENTS))
                    handleProxySendComments(json);
                else if (topic.equalsIgnoreCase(IMessage.MSG_PROXY_ADD_COMMENT))
                    handleProxyAddComment(json);
                else if (topic.equalsIgnoreCase(IMessage.MSG_PROXY_SEND_FILEUPLOADSPACE))
                    handleProxyFileUploadSpace(json);
                else if (topic.equalsIgnoreCase(IMessage.MSG_REMOVEPCFILE))
                    leavePrivateCloud();
                else if (topic.equalsIgnoreCase(IMessage.MSG_REMOVEMEMBER))
                    handleRemoveMember(json);
                else if (topic.equalsIgnoreCase(IMessage.MSG_REMOVECONTACT))
                    handleRemoveContact(json);
                else if (topic.equalsIgnoreCase(IMessage.MSG_SENDSPACE))
                    handleSendSpace(json);
                else if (topic.equalsIgnoreCase(IMessage.MSG_LEAVECHAT))
                    handleLeaveChat(json);
                else if (topic.equalsIgnoreCase(IMessage.MSG_NOTIFICATION))
                    handleNotification(json);

                else {
                    // Topics that match neither the registry nor any built-in name end here and
                    // are logged, not answered.
                    LogService.log("MH.no protocol handler:"+from+", topic:"+topic,Level.SEVERE);
                }
            } else {
                LogService.log("MH.ignoring from unverified:"+from+", topic:"+topic,Level.WARNING);
            }
        } catch (InterruptedException e) {
            //ignore
        } catch (Throwable e) {
            // Handlers declare throws Exception and let many failures escape; they all end up here
            // as one log line, so the worker thread survives and takes the next queued message.
            LogService.log(">> Error handling protocol from:"+from+"#"+fromDevice+", topic:"+topic+", error:"+e.getMessage(),Level.SEVERE);
        }
    }
//------------------------------------------------------------------------------
    private void handleUpdatesSent(XMLObject json) {
        UpdatesSentHandler.handle(service,json);
        
    }
    /**
     * For each space the sender reports as completed, records it and publishes an event; for each
     * completed file, records a sent status and a transfer log entry; then refreshes the sender's
     * transfer queue.
     */
    final void handleCompletedMsgs(XMLObject json) throws Exception {
        synchronized (lock) {
            String from = json.getNodeText("/"+IUser.FROM);
            String fromDevice = json.getNodeText("/"+IUser.DEVICEIDFROM);
            try {
                List<Node> listFiles = null;
                // Spaces are read from /content/completed/space; a failure for one space is
                // swallowed so the others are still recorded.
                List<Node> spaces = json.getNodes("/content/completed/space");
                Iterator<Node> it = spaces.iterator();
                while (it.hasNext()) {
                    Node node = it.next();
                    String spaceID = json.getNodeText(node,ISpace.SPACEID);
                    try {
                        // Each completion is recorded per space, sender and sender device before
                        // the SPACECOMPLETED event carries those three values to listeners.
                        service.getSpaceService().addSendCompleted(spaceID,from,fromDevice);
                        Map notification = new HashMap();
                        notification.put(ISpace.SPACEID,spaceID);
                        notification.put(IUser.USERID,from);
                        notification.put(IUser.DEVICEID,fromDevice);
                        EventService.publish(IEvent.EVENT.SPACECOMPLETED,notification);
                    } catch (Exception e)  {}
                }
                // Adds the number of space nodes in the message, including any whose recording
                // failed above.
                service.getUsageService().addUsage(IUsage.USAGE.SPACE_SEND_COMPLETED_COUNT.name(),spaces.size());

                listFiles = json.getNodes("/content/completed/file");
                it = listFiles.iterator();
                while (it.hasNext()) {
                    Node node = it.next();
                    String toUserID = null, toDeviceID = null, subject = null, spaceID = null, fileID = null, fileName = null, filepath = null;
                    long sizeRaw=0;
                    try {
                        // This device is the receiving side of the log entry and the sender of the
                        // message is the other side.
                        toUserID = service.getUserService().getSelfID();
                        toDeviceID = service.getNetworkService().getSelfDeviceID();
                        subject = json.getNodeText(node,ISpace.SUBJECT);
                        spaceID = json.getNodeText(node,ISpace.SPACEID);
                        fileID = json.getNodeText(node,IFile.FILEID);
                        fileName = json.getNodeText(node,IFile.FILENAME);
                        String encrypted = "";
                        try {
                            encrypted = service.getSpaceService().getSpaceOption(json.getNodeText(node,ISpace.SPACEID),INetwork.ENCRYPTED);
                            if (encrypted!=null && !encrypted.isEmpty())
                                Boolean.parseBoolean(encrypted);
                        } catch (Exception e) {}
                        int compressionLevel = 0;
                        try {
                            String compression = service.getSpaceService().getSpaceOption(json.getNodeText(node,ISpace.SPACEID),INetwork.COMPRESSION);
                            if (compression!=null && !compression.isEmpty())
                                compressionLevel = Integer.parseInt(compression);
                        } catch (Exception e) {}
                        // The path comes from the file's URI node; the name node is used when
                        // reading the URI throws.
                        try {
                            filepath = json.getNodeText(node,IFile.URI);
                        } catch (Exception e) {
                            filepath = json.getNodeText(node,IFile.FILENAME);
                        }
                        long lastModified = 0;
                        // Size and creation time fall back to 0 when missing or unparsable, so the
                        // log entry can carry size 0 and a date at the epoch.
                        try { 
                            sizeRaw = Long.parseLong(json.getNodeText(node,IFile.SIZE));
                        } catch (Exception e) {}
                        try { 
                            lastModified = Long.parseLong(json.getNodeText(node,IFile.CREATED));
                        } catch (Exception e) {}
                        String contactIP = "";
                        try { 
                            contactIP = json.getNodeText(node,INetwork.IP);
                        } catch (Exception e) {}
                        
                        // The status change is applied first; then any stored error for this file
                        // between the two devices is cleared.
                        service.getFilesService().handleFileStatusChanged(spaceID, fileID, from, fromDevice, 
                                                                          filepath, sizeRaw, lastModified, IFile.FILE_STATUS_SENT);
                        service.getErrorsService().delete(spaceID,fileID,toDeviceID,fromDevice);
                        // This check keeps a repeated completion report for the same file and
                        // sender device from adding a second transfer log entry.
                        if (!service.getFilesService().isAlreadyXfered(spaceID,fileID,from,fromDevice,IFile.FILE_STATUS_SENT)) {
                            service.getFilesService().addXferLog(spaceID, fileID, IFile.FILE_STATUS_SENT, 
                                                                 toUserID, toDeviceID, service.getNetworkService().getSelfExternalIP(), 
                                                                 from, fromDevice, contactIP, new Date(lastModified), 
                                                                 sizeRaw, 0, fileName, filepath, subject, sizeRaw);
                        }
                        fileName = json.getNodeText(node,IFile.FILENAME);
                    } catch (Exception e) {
                    }
                }
                // Published once after all files, with the sent space type, so listeners refresh
                // once per batch.
                EventService.publish(IEvent.EVENT.SPACECHANGED,ISpace.SPACE_TYPE_SENT);
                
                // The queue for this sender device is cleared first; updates are pushed again only
                // when the message listed files.
                TransferQueue.clearQueue(from,fromDevice);
                if (!listFiles.isEmpty())
                    TransferQueue.sendUpdatesForDevice(service,from,fromDevice);
            } catch (Exception e) {}
        }
    }
    /**
     * Handles a ping: saves any profile picture, marks the device online with its reported
     * details, resumes transfers and chat for it, and publishes a status change; each step has its
     * own try so one failure does not block the rest.
     */
    private void handlePing(XMLObject json) {
        final String from = json.getNodeText("/"+IUser.FROM);
        final String fromDevice = json.getNodeText("/"+IUser.DEVICEIDFROM);
        try {
            try {
                Node picture = null;
                // Only the presence of the flag node matters; a null result or an exception both
                // mean no picture is in the message.
                try { picture = json.getNode("/content/"+IUser.CONTAINSPROFILEPIC); } catch (Exception e) {}
                if (picture!=null) {
                    try {
                        String base64Data = json.getNodeText("/content/"+IUser.PROFILEPIC); 
                        
                        final String who = json.getNodeText("/"+IUser.FROM);
                        File f = DownloadService.getProfilePicFile(who);
                        Base64 base64 = new Base64();
                        // The decoded bytes are written to the sender's profile picture file,
                        // replacing its previous contents.
                        byte[] bfile = base64.decode(base64Data.toCharArray());
                        FileOutputStream fOutputStream = new FileOutputStream(f);
                        fOutputStream.write(bfile);
                        fOutputStream.close();
                    } catch (Exception e) {}
                }
            } catch (Exception e) {}
            try {
                Map details = json.getProperties("/content/device");
                // Device properties from /content/device are sent with the online flag forced to
                // true.
                details.put(INetwork.ISONLINE,IStrings.STR_TRUE);

                service.getContactsService().updateContactInfo(from, fromDevice, details,false);
            } catch (Exception e) {}
            // After the contact info update, pending work for this device is started in order:
            // incoming transfers, queued chat messages, then queued updates.
            try {
                service.getFileTransferService().receive(from,fromDevice);
            } catch (Exception e) {}
            try {
                service.getChatService().pushPendingMessages(from,fromDevice);
            } catch (Exception e) {}
            try {
                TransferQueue.sendUpdatesForDevice(service,from,fromDevice);
            } catch (Exception e) {}
            EventService.publish(IEvent.EVENT.CONTACTSTATUSCHANGED,service.getContactsService().getDevice(from, fromDevice));
        } catch (Exception e) {
        }
    }
    /**
     * Handles a pong like a ping without the picture, but also resets the ping count to "0" and
     * passes true to updateContactInfo; everything is in one try, so an early failure skips the
     * later steps.
     */
    private void handlePong(XMLObject json) {
        try {
            String from = json.getNodeText("/"+IUser.FROM);
            String fromDevice = json.getNodeText("/"+IUser.DEVICEIDFROM);
            
            Map details = json.getProperties("/content/device");
            details.put(INetwork.ISONLINE,IStrings.STR_TRUE);
            details.put(INetwork.PINGCOUNT,"0");
            service.getContactsService().updateContactInfo(from, fromDevice, details,true);
            EventService.publish(IEvent.EVENT.CONTACTSTATUSCHANGED,service.getContactsService().getDevice(from, fromDevice));
            
            service.getFileTransferService().receive(from,fromDevice);
            service.getChatService().pushPendingMessages(from,fromDevice);
        } catch (Exception e) {
        }
    }
    /**
     * Handles a request to send data to the given recipient device, either a zip of several files
     * built on the fly or one file from an offset.
     */
    final void handleSendFile(XMLObject json) throws Exception {
        String to = json.getNodeText("/content/"+IUser.TO);
        String toDevice = json.getNodeText("/content/"+IUser.DEVICEIDTO);
        String spaceID = json.getNodeText("/content/"+ISpace.SPACEID);
        String fileID = json.getNodeText("/content/"+IFile.FILEID);
        // Offset, web flag, encryption and compression fall back to 0 or false when missing or
        // unparsable, so a plain request sends the whole file uncompressed.
        long offset = 0;
        try {
            offset = Long.parseLong(json.getNodeText("/content/"+IUser.OFFSET));
        } catch (Exception e) {}
        String uri = json.getNodeText("/content/"+IFile.URI);
        boolean web = false;
        try {
            web = Boolean.parseBoolean(json.getNodeText("/content/"+IUser.WP));
        } catch (Exception e) {}

        String txnID = null, client = null, contactIP = json.getNodeText("/content/"+INetwork.IP);
        // An empty or missing IP node makes the RIP node supply the contact address.
        if (contactIP==null || contactIP.isEmpty())
            contactIP = json.getNodeText("/content/RIP");
        try { client = json.getNodeText("/content/"+IUser.CLIENT); } catch (Exception e) { client = ""; }
        txnID = json.getNodeText("/content/"+IUser.TXNID);

        String zip = null;
        try {
            zip = json.getNodeText("/content/action");
        } catch (Exception e) {}

        String wap = "";
        try {
            wap = json.getNodeText("/content/wap");
        } catch (Exception e) {}

        boolean encrypted = false;
        try {
            encrypted = Boolean.parseBoolean(json.getNodeText("/content/"+INetwork.ENCRYPTED));
        } catch (Exception e) {}

        int compression = 0;
        try {
            compression = Integer.parseInt(json.getNodeText("/content/"+INetwork.COMPRESSION));
        } catch (Exception e) {}

        String fileName = "";
        try {
            Map fileinfo = service.getFilesService().getFile(spaceID, fileID);
            fileName = (String)fileinfo.get(IFile.FILENAME);
        } catch (Exception e) {
            String errStr = e.getMessage();
        }

        // "sfzp" zips the files whose IDs are listed in /content/files, "szp" zips every file of
        // the space; for example action "sfzp" with files "a,b" zips those two records.
        if (zip!=null && !zip.isEmpty() && (zip.equalsIgnoreCase("sfzp") || zip.equalsIgnoreCase("szp"))) {
            //collect info...
            List<Map<String,String>> filesList = new LinkedList<Map<String,String>>();
            if (zip.equalsIgnoreCase("sfzp")) {
                try {
                    // IDs are split on commas; an ID whose lookup throws is left out of the zip
                    // and the rest are still sent.
                    String[] allFileIDs = json.getNodeText("/content/files").split(",");
                    for (String oneFileID : allFileIDs) {
                        try {
                            Map oneInfo = service.getFilesService().getFile(spaceID, oneFileID);
                            filesList.add(oneInfo);
                            long sz = Long.parseLong(((String)oneInfo.get(IFile.SIZE)).toString());
                        } catch (Exception e) {
                        }
                    }
                } catch (Exception e) {}
            } else if (zip.equalsIgnoreCase("szp")) {
                // Files of the whole space are gathered, ordered by file name.
                List<Map<String,String>> files = service.getFilesService().getFiles(spaceID,IFile.FILENAME,true);
                for (Map oneFile : files) {
                    try {
                        filesList.add(oneFile);
                        long sz = Long.parseLong(((String)oneFile.get(IFile.SIZE)).toString());
                    } catch (Exception e) {
                    }
                }
            }
            // With no file records collected nothing is sent, yet the method still returns without
            // falling through to the single-file send.
            if (filesList.size()>0) {
                String subject = (String) service.getSpaceService().getSpaceById(spaceID).get(ISpace.SUBJECT);
                // The zip is named after the URL-encoded space subject, for example subject "My
                // Photos" gives "My+Photos.zip", in a folder named after the space ID under the
                // cache directory.
                String zipFileName = URLEncoder.encode(subject,"UTF-8")+".zip";
                File cache = DownloadService.getCacheDir();
                File res = new File(cache,spaceID);
                res.mkdirs();
                File zipFile = new File(res,zipFileName);
                // The compression level from the request is passed to the zip writer, and the
                // finished zip goes out with the request's URI and transaction ID.
                FileService.copyFilesAsZip(filesList, zipFile, compression);
                service.getFileTransferService().sendFile(spaceID,to,toDevice,contactIP,client,zipFile,uri,txnID);
            }
            return;
        } else if (zip!=null && !zip.isEmpty() && !zip.equalsIgnoreCase("stn")) {
            return;
        } else
            service.getFileTransferService().sendFile(to,toDevice,spaceID,fileID,offset,uri,web,contactIP,client,txnID,zip,wap,encrypted,compression);
    }
    /**
     * Handles the recipient's acknowledgement of a received file by building a finished Xfer
     * record on the sending side and passing it to handleFileSent.
     */
    private void handleFileRcvdAck(XMLObject json) throws Exception {
        String from = json.getNodeText("/"+IUser.FROM);
        String fromDevice = json.getNodeText("/"+IUser.DEVICEIDFROM);
        String spaceID = json.getNodeText("/content/"+ISpace.SPACEID);
        String subject = json.getNodeText("/content/"+ISpace.SUBJECT);
        String fileID = json.getNodeText("/content/"+IFile.FILEID);
        // Sizes, offset, bandwidth and time taken fall back to 0 when missing or unparsable, so
        // the record may show zero statistics.
        long size=0;

        try {
            size = Long.parseLong(json.getNodeText("/content/"+IFile.SIZE));
        } catch (Exception e) {}

        long sizeCompressed=0;
        try {
            sizeCompressed = Long.parseLong(json.getNodeText("/content/"+IFile.SIZE_COMPRESSED));
        } catch (Exception e) {}

        long offset=0;
        try {
            offset = Long.parseLong(json.getNodeText("/content/"+IUser.OFFSET));
        } catch (Exception e) {}

        String txnID = json.getNodeText("/content/"+IUser.TXNID);
        String userClient = null;
        try { userClient = json.getNodeText("/content/"+IUser.CLIENT); } catch (Exception e) {}

        double bandwidth=0;
        try {
            bandwidth = Double.parseDouble(json.getNodeText("/content/"+IUser.BW));
        } catch (Exception e) {}
        long timetaken=0;
        try {
            timetaken = Long.parseLong(json.getNodeText("/content/"+IUser.TIMETAKEN));
        } catch (Exception e) {}
        String contactIP = json.getNodeText("/content/"+INetwork.IP);

        boolean encrypted = false;
        try {
            encrypted = Boolean.parseBoolean(json.getNodeText("/content/"+INetwork.ENCRYPTED));
        } catch (Exception e) {}

        int compression = 0;
        try {
            compression = Integer.parseInt(json.getNodeText("/content/"+INetwork.COMPRESSION));
        } catch (Exception e) {}

        String fileName = json.getNodeText("/content/"+IFile.FILENAME);
        // Without a file name the name becomes subject, dash and file ID, for example "Report" and
        // "42" give "Report-42".
        if (fileName==null || fileName.isEmpty())
            fileName = subject+"-"+fileID;

        java.util.Map<String,String> fileinfo;
        String filepath = "";
        try {
            fileinfo = service.getFilesService().getFile(spaceID, fileID);
            filepath = (String)fileinfo.get(IFile.URI);
        } catch (Exception e) {

        }
        if (filepath==null || filepath.isEmpty()) {
            filepath = "file://"+fileName;
        }
        File f = new File(filepath);
        // Self is the sender and the acknowledging contact is the receiver; first names come from
        // the contacts service.
        Xfer xfer = new Xfer( service.getUserService().getSelfID(),
                      service.getNetworkService().getSelfDeviceID(),
                      service.getContactsService().getFirstName(service.getUserService().getSelfID()),
                      from, fromDevice,
                      service.getContactsService().getFirstName(from),
                      subject, spaceID, fileID, f, size, offset,
                      IFile.FILE_STATUS_SENT,encrypted,compression);
        // The record is marked done and filled with the reported size, compressed size, timing and
        // bandwidth before handleFileSent receives it.
        xfer.setDone();
        xfer.contactIP = contactIP;
        xfer.addXfered(size);
        xfer.setXferedCompressed(sizeCompressed);
        xfer.setTimetaken(timetaken);
        xfer.setKiloBytesPerSecondNet(bandwidth);
        xfer.finishTime = new Date();
        xfer.status = IFile.FILE_STATUS_SENT;
        service.getFilesService().handleFileSent(xfer,f);
    }
    private void handleSendUpdates(XMLObject json) throws Exception {
        String from = json.getNodeText("/"+IUser.FROM);
        String fromDevice = json.getNodeText("/"+IUser.DEVICEIDFROM);
        TransferQueue.sendUpdatesForDevice(service,from,fromDevice);
    }
    /**
     * Returns an empty map when /msgheaders is absent or unreadable, so proxy replies can always
     * pass headers along.
     */
    static Map<String,String> getMsgHeaders(XMLObject xml) {
        Map<String,String> msgheaders = new HashMap();
        try { msgheaders.putAll(xml.getProperties("/msgheaders")); } catch (Exception e) {}
        return msgheaders;
    }
    /**
     * Replies to the proxy queue named in the message with the space as XML, under the
     * updates-sent topic and with the request's headers echoed back.
     */
    private void handleProxySendSpace(XMLObject json) throws Exception {
        try {
            Map<String,String> msgheaders = getMsgHeaders(json);
            String spaceID = json.getNodeText("/content/"+ISpace.SPACEID);
            String queue = json.getNodeText("/content/"+IMessage.QUEUE);
            StringBuilder str = new StringBuilder();
            str.append(service.getSpaceService().getSpaceAsXML(spaceID,true));
            service.getMessageService().sendMessageToProxy(queue,IMessage.MSG_UPDATES_SENT,str.toString(),msgheaders);
        } catch (Exception e) {}
        // Mark space as viewed
        try {
            String spaceId = json.getNodeText("/content/"+ISpace.SPACEID);
            String webFriend = json.getNodeText("/"+IUser.FROM);
            // The key ends with a name-based UUID of space ID plus sender, so the same pair always
            // maps to the same preference key.
            service.getPreferencesService().setPref(ISpace.SPACE_OPTION_WEBPICKUP_VIEWED + UUID.nameUUIDFromBytes((spaceId+webFriend).getBytes()), "true");
        } catch (Exception e) {}
    }
    /**
     * Replies to the proxy queue with the upload-space info XML from a new WebAppsService, echoing
     * the request's headers.
     */
    private void handleProxyFileUploadSpace(XMLObject json) throws Exception {
        try {
            Map<String,String> msgheaders = getMsgHeaders(json);
            String spaceID = json.getNodeText("/content/"+ISpace.SPACEID);
            String queue = json.getNodeText("/content/"+IMessage.QUEUE);
            StringBuilder str = new StringBuilder();
            WebAppsService links = new WebAppsService(service);
            str.append(links.getFileUploadSpaceInfoAsXML(spaceID));
            service.getMessageService().sendMessageToProxy(queue,IMessage.MSG_PROXY_FILEUPLOADSPACE_SENT,str.toString(),msgheaders);
        } catch (Exception e) {}
    }
    /**
     * Answers a proxy ping with a pong holding four drop-box preferences; no try here, so a
     * failure reaches dispatch's error log.
     */
    private void handleProxyReqPing(XMLObject json) throws Exception {
        Map<String,String> msgheaders = getMsgHeaders(json);
        String queue = json.getNodeText("/content/"+IMessage.QUEUE);
        String webFriend = json.getNodeText("/"+IUser.FROM);
        StringBuilder str = new StringBuilder();
        str.append(XMLUtil.xmlTag(ISpace.SPACE_OPTION_WEBDROP_ALLOW, service.getPreferencesService().getPref(ISpace.SPACE_OPTION_WEBDROP_ALLOW, IStrings.STR_TRUE)));
        // The size limit defaults to "2048", from 2*1024, when the preference is unset; the allow
        // flag defaults to true and the two show flags to false.
        str.append(XMLUtil.xmlTag(ISpace.SPACE_OPTION_WEBDROP_LIMITSIZE, service.getPreferencesService().getPref(ISpace.SPACE_OPTION_WEBDROP_LIMITSIZE, Integer.toString(2*1024))));
        str.append(XMLUtil.xmlTag(ISpace.SPACE_OPTION_WEBDROP_EMAILSHOW, service.getPreferencesService().getPref(ISpace.SPACE_OPTION_WEBDROP_EMAILSHOW, IStrings.STR_FALSE)));
        str.append(XMLUtil.xmlTag(ISpace.SPACE_OPTION_WEBDROP_COMMENTSHOW, service.getPreferencesService().getPref(ISpace.SPACE_OPTION_WEBDROP_COMMENTSHOW, IStrings.STR_FALSE)));
        service.getMessageService().sendMessageToProxy(queue,IMessage.MSG_PONG,str.toString(),msgheaders);
    }
    /**
     * Replies to the proxy queue with the space's comments as XML from a new CommentService.
     */
    private void handleProxySendComments(XMLObject json) throws Exception {
        try {
            Map<String,String> msgheaders = getMsgHeaders(json);
            String spaceID = json.getNodeText("/content/"+ISpace.SPACEID);
            String queue = json.getNodeText("/content/"+IMessage.QUEUE);
            service.getMessageService().sendMessageToProxy(queue,IMessage.MSG_PROXY_COMMENTS_SENT,new CommentService(service).getCommentsXml(spaceID),msgheaders);
        } catch (Exception e) {}
    }
    /**
     * Adds a comment to the space from the proxy message; the NAME node supplies the subject and
     * failures are swallowed.
     */
    private void handleProxyAddComment(XMLObject json) throws Exception {
        try {
            String spaceID = json.getNodeText("/content/"+ISpace.SPACEID);
            String queue = json.getNodeText("/content/"+IMessage.QUEUE);
            String subject = json.getNodeText("/content/NAME");
            String email = json.getNodeText("/content/"+IUser.EMAIL);
            String description = json.getNodeText("/content/"+ISpace.DESCRIPTION);
            boolean added = new CommentService(service).addComment(spaceID, email, subject, description);
        } catch (Exception e) {}
    }
    private void handleProxyRcvFile(final XMLObject json) throws Exception {
        // The size has no fallback, so a missing or bad value throws and ends in dispatch's error
        // log.
        long fileSize = Long.parseLong(json.getNodeText("/content/"+IFile.SIZE));
        boolean hasEnoughQuota = true;
        String from = json.getNodeText("/content/"+IUser.FROM);
        // A sender matching the fixed name skips the quota check, compared without regard to case.
        if (!from.equalsIgnoreCase("Eldanex")) {
            // Remaining licensed data must be strictly greater than the file size, for example 100
            // remaining and size 100 fails the check.
            hasEnoughQuota = service.getLicenseService().getLicenseRemainingData()>fileSize;
        }
        if (hasEnoughQuota) {
            Thread t = new Thread() {
                public void run() {
                }
            };
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        } else {
            // Without enough quota, listeners get QUOTAFINISHED with an empty payload.
            EventService.publish(IEvent.EVENT.QUOTAFINISHED,"");
        }
    }
    private void doAuth() throws Exception {
        service.getUserService().login();
    }
    /**
     * Publishes the whole /content text as the reason.
     */
    private static void handleAccountDeactivated(XMLObject json) throws Exception {
        String reason = json.getNodeText("/content");
        EventService.publish(IEvent.EVENT.ACCOUNTDEACTIVATED,reason);
    }
    private static void noOp() throws Exception {}
    /**
     * Publishes the whole /content text as the reason for the forced logout.
     */
    private static void handleForceLogout(XMLObject json) throws Exception {
        String reason = json.getNodeText("/content");
        EventService.publish(IEvent.EVENT.FORCELOGOUT,reason);
    }
    private static void handleVersionMismatch() throws Exception {
        EventService.publish(IEvent.EVENT.CHECKUPDATE,"");
    }
    private void handleChat(XMLObject json) throws Exception {
        ChatHandler ch = new ChatHandler(service,json);
    }
    /**
     * Marks a chat message as delivered to the sender device; the message ID is -1 when missing,
     * empty or unparsable.
     */
    private void handleChatRead(XMLObject json) throws Exception {
        try {
            String fromID = json.getNodeText("/"+IUser.FROM);
            String deviceIDFrom = json.getNodeText("/"+IUser.DEVICEIDFROM);
            long chatID = -1;
            try {
                if (json.getNodeText("/content/"+IMessage.MESGID)!=null && !json.getNodeText("/content/"+IMessage.MESGID).isEmpty()) {
                    chatID = Long.parseLong(json.getNodeText("/content/"+IMessage.MESGID));
                }
            } catch (Exception e) {}
            String spaceID = null;
            try {
                // A null space ID is kept as null; the lookup by contact and device runs only when
                // reading the node throws.
                if (json.getNodeText("/content/"+ISpace.SPACEID)!=null) {
                    spaceID = json.getNodeText("/content/"+ISpace.SPACEID);
                }
            } catch (Exception e) {
                spaceID = service.getChatService().getSpaceIdForContact(fromID,deviceIDFrom);
            }
            service.getChatService().setMessageSent(spaceID,chatID,fromID,deviceIDFrom);
        } catch (Exception e) {
        }
    }
    /**
     * Handles the sender removing a space: file records not yet received from that sender device
     * are deleted, received ones stay, then the space is recorded as send completed for it.
     */
    final void handleSenderSpaceRemoved(XMLObject json) throws Exception {
        String spaceID = null;
        String from = json.getNodeText("/"+IUser.FROM);
        String deviceFrom = json.getNodeText("/"+IUser.DEVICEIDFROM);
        spaceID = json.getNodeText("/content/"+ISpace.SPACEID);

        List<Map<String,String>> files = service.getFilesService().getFiles(spaceID,IFile.CREATED,true);
        for (Map f:files) {
            if (!service.getFilesService().isAlreadyXfered(spaceID,(String)f.get(IFile.FILEID),from,deviceFrom,IFile.FILE_STATUS_RECEIVED)) {
                service.getFilesService().deleteFile(spaceID, (String)f.get(IFile.FILEID));
            }
        }
        service.getSpaceService().addSendCompleted(spaceID, from, deviceFrom);
        // Incoming transfers from the sender device are resumed after the cleanup, as the other
        // handlers do after changing transfer state.
        service.getFileTransferService().receive(from,json.getNodeText("/"+IUser.DEVICEIDFROM));
    }
    /**
     * Handles the sender removing individual files: drops their pending receives, cleans up files
     * never transferred either way, then marks spaces complete where nothing is left.
     */
    final void handleSenderFileRemoved(XMLObject json) throws Exception {
        String from = json.getNodeText("/"+IUser.FROM);
        String deviceFrom = json.getNodeText("/"+IUser.DEVICEIDFROM);

        String toUserID = service.getUserService().getSelfID();
        String toDeviceID = service.getNetworkService().getSelfDeviceID();
        String spaceID = null, fileID = null;

        List<Node> allFiles = json.getNodes("/content/files/file");
        Iterator<Node> itAllFiles = allFiles.iterator();
        // A set, so each space touched by the message is checked once however many of its files
        // were listed.
        Set<String> allSpaces = new HashSet();
        while (itAllFiles.hasNext()) {
            Node oneFile = itAllFiles.next();
            fileID = json.getNodeText(oneFile,IFile.FILEID);
            spaceID = json.getNodeText(oneFile,ISpace.SPACEID);
            allSpaces.add(spaceID);
            try {
                // The pending receive entry is removed first, whatever the transfer state of the
                // file.
                service.getPersistenceService().getFilesService().deletePendingFile(spaceID,fileID,from,deviceFrom,IFile.FILE_STATUS_PENDING_RECEIVE);
                // Only files neither received nor sent for this sender device get the not-found
                // error, the record deletion and the network close; finished files keep their
                // records.
                if (!service.getFilesService().isAlreadyXfered(spaceID,fileID,from,deviceFrom,IFile.FILE_STATUS_RECEIVED)
                        && !service.getFilesService().isAlreadyXfered(spaceID,fileID,from,deviceFrom,IFile.FILE_STATUS_SENT)) {
                    Map space = service.getSpaceService().getSpaceById(spaceID);
                    Map file = service.getFilesService().getFile(spaceID, fileID);
                    LogService.log(">> sender has removed file:"+from+"#"+deviceFrom+", sub:"+(String)space.get(ISpace.SUBJECT)+", file:"+(file==null?"":(String)file.get(IFile.FILENAME))+", sid:"+spaceID+". fid:"+fileID,Level.WARNING);
                    try {
                        service.getFilesService().handleError(spaceID, fileID, from, deviceFrom,
                                                        service.getUserService().getSelfID(), service.getNetworkService().getSelfDeviceID(),
                                                        IErrors.CODE.FILE_NOT_FOUND.name(), (String)file.get(IFile.URI));
                    } catch (Exception e) {}
                    service.getFilesService().deleteFile(spaceID,fileID);
                    try {
                        // The transaction ID is built from both ends, sender and this device, so
                        // it names the same open transfer that close then ends.
                        String txnID = FileTransferService.createTXNID(from,deviceFrom,toUserID,toDeviceID,spaceID,fileID);
                        NetworkService.close(txnID);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {}
        }

        //check each space that belongs to this; if there are no more pending files to receive, add this as sendcompleted
        try {
            Iterator<String> itSpaces = allSpaces.iterator();
            while (itSpaces.hasNext()) {
                spaceID = itSpaces.next();
                // A space counts as finished when the first result fetched with limit 1 is empty.
                if (service.getFilesService().getFiles(spaceID,1L,null,false).next().isEmpty()) {
                    deviceFrom = json.getNodeText("/"+IUser.DEVICEIDFROM);
                    service.getSpaceService().addSendCompleted(spaceID, from, deviceFrom);
                }
            }
        } catch (Exception e) {}
        service.getFileTransferService().receive(from,json.getNodeText("/"+IUser.DEVICEIDFROM));
    }    
    /**
     * Handles deleted sync files: removes each local file and its record, then acknowledges the
     * IDs actually handled back to the sender device.
     */
    final void handleSyncFileRemoved(XMLObject json) throws Exception {
        String from = json.getNodeText("/"+IUser.FROM);
        String deviceFrom = json.getNodeText("/"+IUser.DEVICEIDFROM);

        List<Node> allFiles = json.getNodes("/content/files/file");
        Iterator<Node> itAllFiles = allFiles.iterator();
        StringBuilder fileXML = new StringBuilder();
        fileXML.append(XMLUtil.xmlStartTag("files"));
        while (itAllFiles.hasNext()) {
            try {
                Node oneFile = itAllFiles.next();
                String fileID = json.getNodeText(oneFile,IFile.FILEID);
                String spaceID = json.getNodeText(oneFile,ISpace.SPACEID);
                File src = null, dest = null;
                // Sync source and destination folders come from the space options and stay null
                // when the option is missing.
                Map<String,String> syncDetails = service.getSpaceService().getSpaceOptions(spaceID);
                try {
                    if (syncDetails.containsKey(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER))
                        src = new File(syncDetails.get(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER));
                } catch (Exception e) {}
                try {
                    if (syncDetails.containsKey(ISpace.SPACE_OPTION_SYNC_DESTINATIONFOLDER))
                        dest = new File(syncDetails.get(ISpace.SPACE_OPTION_SYNC_DESTINATIONFOLDER));
                } catch (Exception e) {}

                Map fileinfo = service.getFilesService().getFile(spaceID, fileID);
                // The record must be non-empty and the file must exist on disk before anything is
                // deleted locally; the record is deleted either way.
                if (!fileinfo.isEmpty()) {
                    File file = new File((String)fileinfo.get(IFile.URI));
                    if (file.exists()) {
                        File parent = file.getParentFile();
                        FileService.deleteFile(file);
                        try {
                            String[] list = parent.list();
                            if (list==null || list.length==0) {
                                // an emptied folder is removed unless it is the sync source or destination
                                boolean keep = true;
                                if (keep)
                                    if (src!=null && src.getAbsolutePath().equalsIgnoreCase(parent.getAbsolutePath()))
                                        keep=false;
                                if (keep)
                                    if (dest!=null && dest.getAbsolutePath().equalsIgnoreCase(parent.getAbsolutePath()))
                                        keep=false;
                                if (keep) {
                                    FileService.deleteFile(parent);
                                }
                            }
                        } catch (Exception e) {}
                    }
                }
                service.getFilesService().deleteFile(spaceID,fileID);

                // A file is added to the acknowledgement only when every step above succeeded; a
                // failing file is left out and the loop continues.
                fileXML.append(XMLUtil.xmlStartTag("file"));
                fileXML.append(XMLUtil.xmlTag(IFile.FILEID,fileID));
                fileXML.append(XMLUtil.xmlTag(ISpace.SPACEID,spaceID));
                fileXML.append(XMLUtil.xmlEndTag("file"));
            } catch (Exception e) {
            }
        }
        fileXML.append(XMLUtil.xmlEndTag("files"));
        // The acknowledgement is sent even when no file made it into it, as an empty files
        // element.
        service.getMessageService().sendMessage(from,deviceFrom,IMessage.MSG_SYNCFILEREMOVED_ACK,fileXML.toString());
    }
    /**
     * Uses the acknowledging device's ID to drop the deleted-file entries recorded for it; a
     * failing file is skipped.
     */
    final void handleSyncFileRemovedAck(XMLObject json) throws Exception {
        
        String deviceFrom = json.getNodeText("/"+IUser.DEVICEIDFROM);
        List<Node> allFiles = json.getNodes("/content/files/file");
        for (Node oneFile : allFiles) {
            try {
                String fileID = json.getNodeText(oneFile,IFile.FILEID);
                String spaceID = json.getNodeText(oneFile,ISpace.SPACEID);
                service.getFilesService().removeDeletedFile(spaceID, fileID, deviceFrom);
            } catch (Exception e) {}
        }
    }
    /**
     * The /content text is the transaction ID: its connection is closed, the transfer removed, and
     * XFERFAILED published with the whole message.
     */
    private void handleXferAborted(XMLObject json)  throws Exception {
        String txnID = json.getNodeText("/content");
        NetworkService.close(txnID);
        service.getFileTransferService().removeXfer(txnID);
        EventService.publish(IEvent.EVENT.XFERFAILED,json.toString());
    }
    /**
     * Creates a received space from the message unless one with that ID already exists, so a
     * repeated space message leaves the existing one untouched.
     */
    private void handleSpace(XMLObject json) {
        String from = json.getNodeText("/"+IUser.FROM);
        String subject = json.getNodeText("/content/"+ISpace.SUBJECT);
        // The description arrives Base64-encoded and is decoded before storing.
        String description = new Base64().decodeToStr(json.getNodeText("/content/"+ISpace.DESCRIPTION));
        String spaceID = json.getNodeText("/content/"+ISpace.SPACEID);
        String parentSpaceID = null;
        try { parentSpaceID = json.getNodeText("/content/"+ISpace.PARENTSPACEID); } catch (Exception e) {}
        Map spaceInfo = service.getSpaceService().getSpaceById(spaceID);
        if (spaceInfo.isEmpty()) {
            long created = new Date().getTime();
            // The creation time is read from the message root, not from /content, and falls back
            // to the current time when missing or unparsable.
            try { try { created = Long.parseLong(json.getNodeText("/"+ISpace.CREATED)); } catch (Exception e) {}
            } catch (Exception e) {}
            service.getSpaceService().addSpace(parentSpaceID,spaceID, from, subject, description, ISpace.SPACE_TYPE_RECEIVED, created);
        }
    }
    private void leavePrivateCloud() {
        service.getPrivateCloudService().leavePC();
    }
    /**
     * Removes the sender device as a member of the given space; failures are swallowed.
     */
    private void handleRemoveMember(XMLObject json) {
        try {
            String from = json.getNodeText("/"+IUser.FROM);
            String deviceFrom = json.getNodeText("/"+IUser.DEVICEIDFROM);
            String spaceID = json.getNodeText("/content/"+ISpace.SPACEID);
            service.getSpaceService().deleteMember(spaceID,from,deviceFrom);
        } catch (Exception e) {}
    }
    /**
     * Deletes the contact named in /content, which is not necessarily the sender.
     */
    private void handleRemoveContact(XMLObject json) {
        try {
            String userID = json.getNodeText("/content/"+IUser.USERID);
            service.getContactsService().deleteContact(userID);
        } catch (Exception e) {}
    }
    /**
     * Sends the requested space back to the requesting device.
     */
    private void handleSendSpace(XMLObject json) {
        try {
            String from = json.getNodeText("/"+IUser.FROM);
            String deviceFrom = json.getNodeText("/"+IUser.DEVICEIDFROM);
            String spaceID = json.getNodeText("/content/"+ISpace.SPACEID);
            service.getMessageService().sendSpace(from,deviceFrom,spaceID);
        } catch (Exception e) {}
    }
    /**
     * Removes the sender device from the chat of the given space.
     */
    private void handleLeaveChat(XMLObject json) {
        try {
            String from = json.getNodeText("/"+IUser.FROM);
            String deviceFrom = json.getNodeText("/"+IUser.DEVICEIDFROM);
            String spaceID = json.getNodeText("/content/"+ISpace.SPACEID);
            service.getChatService().deleteMember(spaceID,from,deviceFrom);
        } catch (Exception e) {
        }
    }
    /**
     * Publishes the /content properties with the sender's user and device IDs added, replacing any
     * values under those keys in the content.
     */
    private static void handleNotification(XMLObject json) {
        String fromID = json.getNodeText("/"+IUser.FROM);
        String deviceFrom = json.getNodeText("/"+IUser.DEVICEIDFROM);
        try {
            Map notification = json.getProperties("/content");
            notification.put(IUser.USERID,fromID);
            notification.put(IUser.DEVICEID,deviceFrom);
            EventService.publish(IEvent.EVENT.NOTIFY,notification);
        } catch (Exception e) {
        }
    }
}
