/*
 * Keeps one outgoing file-transfer queue per target, keyed "userid#deviceid", in a single shared
 * instance that all public static methods use. Sending to one device marks the key as busy so only
 * one thread sends to it at a time, creates the queue if needed, and fills an empty queue with
 * unsent files. It then builds one XML <spaces> message from the queued files plus the spaces not
 * yet sent, and sends it as MSG_UPDATES_SENT. Sending does not remove entries; only removeTransfer
 * and the clear methods take them out. removeTransfer also refills a queue once one or fewer
 * entries remain. Compound updates to the map lock on the map itself.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ILicense;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.SpaceService;
import com.eldanex.base.util.Base64;
import com.eldanex.base.util.Transfer;
import com.eldanex.base.util.Xfer;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IService;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

public final class TransferQueue {
    
    /**
     * Created once when the class loads; every public entry point is static and works on this
     * instance.
     */
    static private TransferQueue instance=new TransferQueue();
    
    public static void clearAll(){
        // Removes every queue from the map without clearing the lists or taking the map lock,
        // unlike clearQueues.
        instance.transfersByTarget.clear();
    }
    /**
     * Map containing users (userid#deviceid) as key.
     */
    private final Map<String,List<Transfer>> transfersByTarget=new ConcurrentHashMap<>();
    /**
     * Keys of targets currently being sent to. The check and the add happen inside one
     * synchronized block, so two threads cannot both claim the same key.
     */
    private final Collection<String> currentlySending=Collections.synchronizedCollection(new HashSet<String>());
    
    
    /**
     * Remove the transfer from the target's queue and refill the queue when it is nearly empty
     */
    public static void removeTransfer(IService service,Xfer xfer){
        
        TransferQueue ins=instance;
        Xfer cxfer=xfer;
        IService cservice=service;
        // The queue is found by the destination (to, toDeviceID), not the sender.
        String key=queueKey(cxfer.to, cxfer.toDeviceID);
        // Held across both the removal and the refill, so a concurrent send cannot see the queue
        // between those two steps.
        synchronized(ins.transfersByTarget){
            
            List<Transfer> transfers;
            transfers=ins.transfersByTarget.get(key);
            if(transfers==null) return;
            // remove file
            transfers.remove(new Transfer(cxfer.from,cxfer.fromDeviceID, cxfer.to,cxfer.toDeviceID,cxfer.spaceid,cxfer.fileid,cxfer.status));
            // Refills once the queue is nearly drained. For example, removing the second-to-last
            // entry leaves 1, and up to 1000 unsent files are then added, skipping ones already
            // queued. The refill queries the file service while still holding the map lock.
            if(transfers.size()<=1){
                collectUnsentTransfers(cservice, cxfer.to, cxfer.toDeviceID, transfers);
            }
        }
    }
    
    private void dropTransfer(IService service,Xfer xfer){
        
        // Same steps as removeTransfer, but on this instance's fields instead of through the
        // static instance.
        String key=queueKey(xfer.to, xfer.toDeviceID);
        synchronized(transfersByTarget){
            
            List<Transfer> transfers;
            transfers=transfersByTarget.get(key);
            if(transfers==null) return;
            // remove file
            transfers.remove(new Transfer(xfer.from,xfer.fromDeviceID, xfer.to,xfer.toDeviceID,xfer.spaceid,xfer.fileid,xfer.status));
            if(transfers.size()<=1){
                collectUnsentTransfers(service, xfer.to, xfer.toDeviceID, transfers);
            }
        }
    }
    
    public static void sendUpdatesToAllDevices(IService service){
        // The true argument decides which devices are listed; the result then goes through the
        // same license check as a caller-given subset.
        Collection<Map<String,String>> devices=service.getContactsService().getDevices(true);
        sendUpdatesIfLicensed(service, devices);
    }
    
    public static void sendUpdatesToDevices(IService service,Collection<Map<String,String>> devices){
        sendUpdatesIfLicensed(service, devices);
    }

    /**
     * Parameterized, instead of using getDevices(), so that callers can provide subset of devices.
     */
    private static void sendUpdatesIfLicensed(IService service, Collection<Map<String, String>> devices) {
        // Without the FileSharing app license, the missing license is logged and no device is
        // processed.
        if(!service.getLicenseService().hasAppLicense(ILicense.APPS_LICENSE.FileSharing.name())){
            service.getLicenseService().logNoLicenseError(ILicense.APPS_LICENSE.FileSharing.name());
            return;
        }

        long startMillis = System.currentTimeMillis();
        try{

            // For each user
            for (Map<String, String> d : devices) {
                // Each device has its own try/catch, so one failing device does not stop the rest.
                try {
                    String userid = d.get(IUser.USERID);
                    String deviceid = d.get(IUser.DEVICEID);
                    sendUpdatesForDevice(service, userid, deviceid);
                } catch (Exception ex) {
                }
            }

        }catch(Exception e){

        }
    }
    
    public static void sendUpdatesForDevice(IService service,String id,String deviceid)
    {
        TransferQueue tf=instance;
        String cid=id;
        String cdeviceid=deviceid;
        IService cservice=service;
        tf.sendUpdatesForDeviceLocked(cservice, cid, cdeviceid);
    }
    

    private void sendUpdatesForDeviceLocked(IService service, String id, String deviceid) {

        // Built the same way as in removeTransfer, so both work on the same queue for a user and
        // device pair.
        String key=queueKey(id, deviceid);
        // another thread is already sending to this device
        synchronized(currentlySending){
            // Another thread already sending to this target makes this call a no-op, and nothing
            // is queued for a retry.
            if(currentlySending.contains(key)){
                return;
            }
            currentlySending.add(key);
        }
        try{

            // parameters don't change in this method
            String cid=id;
            String cdeviceid=deviceid;
            IService cservice=service;
            
            List<Transfer> userq;
            // Synchronization is needed because the queue is also updated by removeTransfer().
            synchronized(transfersByTarget){
                
                // Created under the map lock so two threads cannot each put a separate list for
                // the same key. The list is synchronized because other threads add to and remove
                // from it.
                userq=transfersByTarget.get(key);
                if(userq==null){
                    userq=Collections.synchronizedList(new LinkedList<Transfer>());
                    transfersByTarget.put(key,  userq);
                }
            }
            
            // if queue is empty, collect the files not yet sent to this device
            if(userq.isEmpty()){
                // Only an empty queue is refilled here. A non-empty queue is sent again as it is,
                // including entries that earlier calls already sent.
                collectUnsentTransfers(cservice, cid, cdeviceid, userq);
            }

            // send updates in queue to user
            sendUpdatesBatch(cservice, cid, cdeviceid,userq);
            
        }catch(Exception e){
            
        }finally{
    
            // Runs even after an exception, so a failed send never leaves the target marked as
            // busy.
            synchronized(currentlySending){
                    currentlySending.remove(key);
            }
        }
    }

    /**
     * Fills the caller's list in place, and the caller then uses that same list.
     */
    private static void collectUnsentTransfers(IService service, String id,
            String deviceid, List<Transfer> transfers) {
        
        // we are sending this device so xfer from here 
        String from=service.getUserService().getSelfID();
        // Every transfer is recorded as sent from this user and this device.
        String fromDeviceID=service.getNetworkService().getSelfDeviceID();
        
        final int SEND_FILES_BATCH_SIZE=1000;
        
        // collect all files sent to the user
        List<Map<String, String>> files = service.getFilesService().getUnsentFiles(id,deviceid, SEND_FILES_BATCH_SIZE);
        // add files to the queue if not already in queue
        int initialSize = transfers.size();
        if (!files.isEmpty()) {
            for(Map<String,String> file : files ){
                try{
                    String spaceid = file.get(ISpace.SPACEID);
                    String fileid = file.get(IFile.FILEID);
                    // Each entry starts with status FILE_STATUS_PENDING_SEND.
                    Transfer transfer = new Transfer(from, fromDeviceID, id,deviceid, spaceid, fileid, IFile.FILE_STATUS_PENDING_SEND);
                    // Add only if not present
                    if ( ! transfers.contains(transfer)) {
                        transfers.add(transfer);
                    }
                }catch(Exception e){
                }
            }
        }
        // Note: updated collection would be used in caller of this method
    }

    private static void sendUpdatesBatch(IService service, String id, String deviceid, List<Transfer> transfers) {

        // Map of files to send spaceid-files
        Map<String, List<Map<String, String>>> sendSpaceFilesMap = new HashMap<>();
        List<Map<String, String>> sendFiles;
        for(Transfer tx:transfers){
            sendFiles=sendSpaceFilesMap.get(tx.spaceid);
            if(sendFiles==null){
                sendFiles= new LinkedList<>();
                sendSpaceFilesMap.put(tx.spaceid, sendFiles);
            }
            sendFiles.add(service.getFilesService().getFile(tx.spaceid,tx.fileid));
        }
        Collection<Byte> types=SpaceService.getPushUpdatesSpaceTypes();
        // Spaces of the push-update types not yet sent to this target get an entry with no files,
        // so their details go out even without files.
        List<Map<String, String>> unsentSpaces = service.getSpaceService().getUnSentSpacesForUser(id,deviceid,types);
        for(Map<String,String> space:unsentSpaces){
            if (!(sendSpaceFilesMap.containsKey(space.get(ISpace.SPACEID)))){
                sendSpaceFilesMap.put(space.get(ISpace.SPACEID), new LinkedList<Map<String, String>>());
            }
        }
        // Nothing queued and no unsent space means no message is built.
        if(sendSpaceFilesMap.isEmpty()){
            return;
        }
        //create updates message
        long t2 = System.currentTimeMillis();

        boolean somethingToSend=false;
        String from=service.getUserService().getSelfID();
        String fromDeviceID=service.getNetworkService().getSelfDeviceID();
        
        final int SEND_FILES_BATCH_SIZE=1000;
        // One limit of 1000 files for the whole message, counted across spaces. The map is a
        // HashMap, so which spaces fit within the limit depends on its iteration order.
        int remainingBatchSize=SEND_FILES_BATCH_SIZE;
        int fileCount=0;
        int metaDataSharedSpaceCount=0;
        int metaDataSyncSpaceCount=0;
        StringBuilder message=new StringBuilder();
        message.append("<spaces>");
        for (String spaceid:sendSpaceFilesMap.keySet()) {
            
            StringBuilder files=new StringBuilder();
            Map<String,String> space=service.getSpaceService().getSpaceById(spaceid);
            // check if space is enabled
            if ( ! service.getSpaceService().isEnabled(space.get(ISpace.SPACEID))) {
                continue;
            }
            
            // check files to be sent in this space
            List<Map<String, String>> queuedFiles=sendSpaceFilesMap.get(spaceid);
            int filesQueued=0;
            
            // The returned list replaces the queued one, so only files that pass this check are
            // written.
            queuedFiles=service.getFilesService().checkForMissingFiles(space.get(ISpace.SPACEID),queuedFiles);
            if(!queuedFiles.isEmpty()){
                
                files.append("<files>");
                
                Iterator<Map<String, String>> iterator=queuedFiles.iterator();
                while(iterator.hasNext()){
                    try{
                        
                        Map<String, String> file=iterator.next();
                        
                        // check if file is actually available in system
                        File f=new File(file.get(IFile.URI));
                        // A file whose URI no longer exists on disk is deleted from the space and
                        // recorded as deleted instead of being sent; it does not count toward the
                        // limit.
                        if ( ! f.exists()) {
                            LogService.log("send updates file no longer available:"+file+"="+id+"#"+deviceid, Level.WARNING);
                            service.getFilesService().deleteFile(space.get(ISpace.SPACEID),file.get(IFile.FILEID));
                            service.getFilesService().addDeletedFile(space.get(ISpace.SPACEID),file.get(IFile.FILEID));
                            continue;
                        }
                        
                        files.append("<file>");
                        // skip some properties
                        for(String key : file.keySet()){
                            // ignore some fields
                            if (key.equalsIgnoreCase(IFile.URI) || key.equalsIgnoreCase(IFile.URIID) || key.equalsIgnoreCase(IFile.STATUS)) { continue; }
                            files.append(XMLUtil.xmlTag(key,file.get(key)));
                        }
                        files.append("</file>");
                        
                        // count the file
                        --remainingBatchSize;
                        fileCount++;
                        filesQueued++;
                        somethingToSend=true;
                        
                        // Stops adding files to this space; the loop over spaces stops at the
                        // check below.
                        if(remainingBatchSize<=0){break;}
                    }catch(Exception e){
                    }
                }
                files.append("</files>");
            }

            // A TYPE that is not a number throws out of this method, so no message is sent for
            // this target.
            byte type = Byte.parseByte(space.get(ISpace.TYPE));
            
            Map<String,String> options=service.getSpaceService().getSpaceOptions(space.get(ISpace.SPACEID));
            // Sent, conversation and comment spaces always count as metadata to send, whether or
            // not they have files.
            if((type==ISpace.SPACE_TYPE_SENT ||
                    type==ISpace.SPACE_TYPE_CONVERSATION ||
                    type==ISpace.SPACE_TYPE_COMMENT)){
                    metaDataSharedSpaceCount++;
                    
            }else if(type==ISpace.SPACE_TYPE_SYNC){

              // A sync space is included only if this user owns it or its two-way option is
              // present and not "false"; otherwise it is skipped. It counts as metadata only when
              // it has files.
              if(space.get(ISpace.OWNER).equalsIgnoreCase(from) || 
                    (options.containsKey(ISpace.SPACE_OPTION_SYNC_SYNCTWOWAY)?
                    !options.get(ISpace.SPACE_OPTION_SYNC_SYNCTWOWAY).equalsIgnoreCase("false"):false))
              {
                if(filesQueued>0){
                    metaDataSyncSpaceCount++;
                }
              }else{
                continue;
              }
            }
            // Set for every space that gets this far, including types that none of the counters
            // track.
            somethingToSend=true;
            
            // add space xml to message
            message.append("<space>");
            message.append(XMLUtil.xmlTag(ISpace.SUBJECT,space.get(ISpace.SUBJECT)));
            // The description is Base64-encoded inside CDATA. getBytes uses the platform default
            // charset.
            message.append(XMLUtil.xmlStartTag(ISpace.DESCRIPTION)).append("<![CDATA["+new String((new Base64()).encode(space.get(ISpace.DESCRIPTION).getBytes()))+"]]>").append(XMLUtil.xmlEndTag(ISpace.DESCRIPTION));
            message.append(XMLUtil.xmlTag(ISpace.SPACEID,space.get(ISpace.SPACEID))).append(XMLUtil.xmlTag(ISpace.OWNER,space.get(ISpace.OWNER)));
            message.append(XMLUtil.xmlTag(ISpace.TYPE,space.get(ISpace.TYPE)));
            message.append(XMLUtil.xmlTag(ISpace.CREATED,space.get(ISpace.CREATED)));

            if (space.get(ISpace.PARENTSPACEID)!=null && !space.get(ISpace.PARENTSPACEID).isEmpty()) {
                message.append(XMLUtil.xmlTag(ISpace.PARENTSPACEID,space.get(ISpace.PARENTSPACEID)));
            }
            // add space members if space is of type conversation or synced type
            if (space.get(ISpace.OWNER).equalsIgnoreCase(from)) { // I am the owner of the space
                if (type==ISpace.SPACE_TYPE_CONVERSATION || type==ISpace.SPACE_TYPE_SYNC) {
                    // send members
                    message.append("<members>");
                    List <Map<String, String>> members = service.getSpaceService().getMembers(space.get(ISpace.SPACEID));
                    for (Map<String, String> member : members) {
                        message.append("<member>");
                        try{
                            for (String key : member.keySet()) {
                                message.append(XMLUtil.xmlTag(key,member.get(key)));
                            }
                        }catch(Exception e){
                        }
                        message.append("</member>");
                    }
                    // Add myself to the list
                    message.append("<member>");
                    message.append(XMLUtil.xmlTag(IUser.USERID, from));
                    message.append(XMLUtil.xmlTag(IUser.DEVICEID,fromDeviceID));
                    message.append("</member>");
                    
                    message.append("</members>");
                }
            }
            
            // add space options
            message.append("<options>");
            for(String optionKey : options.keySet()){
                try{
                    message.append(XMLUtil.xmlTag(optionKey,options.get(optionKey)));
                }catch(Exception e){
                }
            }
            message.append("</options>");

            // The files block is added only if at least one file made it in. If every queued file
            // was missing, the space goes out without a files block.
            if(filesQueued>0){
                message.append(files.toString());
            }
            message.append("</space>");
            
            // mark a sync space without queued files as completely sent
            if(filesQueued==0 && type==ISpace.SPACE_TYPE_SYNC){
                service.getSpaceService().addSendCompleted(space.get(ISpace.SPACEID), id, deviceid);
            }
            
            // Spaces left after the 1000-file limit stay out of this message and are picked up by
            // a later call.
            if(remainingBatchSize<=0){
                break;
            }
        }
        message.append("</spaces>");

        // check if something to be sent
        if ((metaDataSyncSpaceCount+metaDataSharedSpaceCount)== 0 && fileCount ==0) {
                somethingToSend=false;
        }

        // send message if necessary
        if(somethingToSend){
            
            try {
               service.getMessageService().sendMessage(id, deviceid, IMessage.MSG_UPDATES_SENT, message.toString());                                                             
            }catch (Exception e) {
               // A send failure is only logged; the queue is not touched, so the same entries are
               // still there for the next send.
               LogService.log("send updates unable to send updates to:"+id+"#"+deviceid+", err:"+e.getMessage(),Level.SEVERE);
            }
        }
   }
    
    public static void clearQueues(){
        TransferQueue tf=instance;
        try{
            
            // Each list is emptied before the map is cleared, so a thread still holding a queue
            // reference sees it empty.
            synchronized(tf.transfersByTarget){
                Iterator<String>iter=tf.transfersByTarget.keySet().iterator();
                String key;
                while(iter.hasNext()){
                    key=iter.next();
                    try {
                        tf.transfersByTarget.get(key).clear();
                    }catch(Exception e){
                    }
                }
                tf.transfersByTarget.clear();
            }
        }catch(Exception e){
        }
    }
    
    /**
     * Same steps as clearQueues, run on this instance.
     */
    private void clearQueuesLocked(){
        try{
            
            synchronized(transfersByTarget){
                Iterator<String>iter=transfersByTarget.keySet().iterator();
                String key;
                while(iter.hasNext()){
                    key=iter.next();
                    try {
                        transfersByTarget.get(key).clear();
                    }catch(Exception e){
                    }
                }
                transfersByTarget.clear();
            }   
        }catch(Exception e){
        }
    }
    
    public static void clearQueue(String id,String deviceid){
        TransferQueue ins=instance;
        String cdeviceid=deviceid;
        String cid=id;
        ins.clearQueueLocked(cid, cdeviceid);
    }
    
    private void clearQueueLocked(String id, String deviceid){
        
        // Built with queueKey, so it must receive the same id and device id that were used when
        // queueing.
        String key=queueKey(id, deviceid);
        
        synchronized(transfersByTarget){
            List<Transfer> files;
            try{
                files=transfersByTarget.get(key);
                if(files!=null)
                files.clear();

            }catch(Exception e){
            }finally{
                // The key is removed even if clearing the list failed; the next send for this
                // target creates a new list.
                transfersByTarget.remove(key);
            }
        }
    }

    /**
     * For example, ids "u1" and "d1" give "u1#d1". A null device id gives "u1#null".
     */
    private static String queueKey(String id, String deviceID) {
        return id+"#"+deviceID;
    }
    
}
