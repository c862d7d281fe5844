/*
 * Holds one chat message, built either from explicit values or from a record map keyed by the
 * ISpace, IMessage and IUser constants. Only the map constructor or setMessage fills the message
 * map. Read status, the CREATED time, hashCode and equals all consult that map, and each falls
 * back when it is missing: isRead to false, getTime and getElapsedTime to the timestamp field,
 * hashCode and equals to object identity. getReadStatus and setReadStatus have no fallback and
 * need the map set first.
 */
package com.eldanex.base.service;

import com.eldanex.base.util.TimeUtil;

import java.io.File;
import java.util.Date;
import java.util.Map;

public class ChatMessage {

    public final String spaceid;
    public final long mesgid;
    public final String userid;
    public final String deviceid;
    public long timestamp;
    public String desc = "";
    public final byte mesgFlow;
    public File file;
    public String fileid;
    public boolean isDelivered = false;
    /**
     * True only when a file was given and existed at construction, or when the record's HASFILES
     * is "1"; later changes to file do not update it.
     */
    private boolean hasFiles = false;
    Map<String, String> message;

    
    public ChatMessage(String spaceKey, long messageid, String userKey, String deviceKey, String desc, byte flow, final File file, String fileid, long timestamp) {
        this.spaceid = spaceKey;
        this.mesgid = messageid;
        this.userid = userKey;
        this.deviceid = deviceKey;
        this.desc = desc;
        this.mesgFlow = flow;
        this.timestamp = timestamp;
        this.file = file;
        this.fileid = fileid;
        this.hasFiles = file != null && file.exists();
    }
    
    /**
     * MESGID and FLOW must parse as numbers and DESCRIPTION must be present, otherwise
     * construction throws; HASFILES and CREATED are optional.
     */
    public ChatMessage(Map<String, String> record) {
        this.message = record;
        this.spaceid = record.get(ISpace.SPACEID);
        this.mesgid = Long.parseLong(record.get(IMessage.MESGID));
        this.userid = record.get(IUser.USERID);
        this.deviceid = record.get(IUser.DEVICEID);
        this.desc = record.get(ISpace.DESCRIPTION).toString();
        this.mesgFlow = Byte.parseByte(record.get(IMessage.FLOW));
        try {
            // A missing HASFILES throws inside the try and leaves hasFiles false; only the exact
            // text "1" sets it true.
            this.hasFiles = record.get(IMessage.HASFILES).equalsIgnoreCase(Byte.toString((byte) 1));
        } catch (Exception e) {}
        try {
            // A missing or non-numeric CREATED falls back to the time of construction.
            this.timestamp = Long.parseLong(record.get(IMessage.CREATED));
        } catch (Exception e) {
            this.timestamp = System.currentTimeMillis();
        }
    }

    public byte getFlow() {
        return mesgFlow;
    }

    public long getMessageId() {
        return mesgid;
    }

    public String getMessageText() {
        return desc;
    }

    /**
     * Replaces the backing map, which gives a message built from explicit values a map for read
     * status and CREATED lookups.
     */
    public void setMessage(Map mesg) {
        this.message = mesg;
    }

    public String getReadStatus() {
        return message.get(IMessage.STATUS_READ).toString();
    }

    public void setReadStatus(String str) {
        message.put(IMessage.STATUS_READ, str);
    }

    public boolean isRead() {
        boolean ret = false;
        try {
            ret = message.get(IMessage.STATUS_READ).toString().equalsIgnoreCase(Byte.toString((byte) 1));
        } catch (Exception e) {}
        return ret;
    }

    public Map getMessage() {
        return message;
    }

    public String getElapsedTime() {

        Date date = new Date(timestamp);

        try {
            // When the map's CREATED value parses, it overrides the timestamp field.
            date = new Date(Long.parseLong(message.get(IMessage.CREATED).toString()));
        } catch (Exception allignore) {
        }
        return TimeUtil.getElapsedTime(date);
    }

    public Date getTime() {
        Date date = new Date(timestamp);
        try {
            date = new Date(Long.parseLong(message.get(IMessage.CREATED).toString()));
        } catch (Exception allignore) {
        }

        return date;
    }

    @Override
    public int hashCode() {
        try {
            // The long id is narrowed to int, keeping its low 32 bits, so id 4294967297 hashes to
            // 1.
            return (int) Long.parseLong(message.get(IMessage.MESGID).toString());
        } catch (Exception e) {
            return super.hashCode();
        }
    }

    @Override
    public boolean equals(Object obj) {
        try {
            // Compares the MESGID text ignoring case; a non-ChatMessage argument fails the cast
            // and, like a missing id, falls back to identity comparison.
            return ChatMessage.class.cast(obj).message.get(IMessage.MESGID).toString().equalsIgnoreCase(message.get(IMessage.MESGID).toString());
        } catch (Exception e) {
            return super.equals(obj);
        }
    }

    public boolean hasFiles() {
        return hasFiles;
    }

    @Override
    public String toString() {
        return this.userid + "#" + this.deviceid +  ", spaceid:" + spaceid + ", message:" + mesgid + ", desc:" + desc + ", flow:" + mesgFlow + ", file:" + file +  ", fileid:" + fileid;
    }
}
