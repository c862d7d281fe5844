package com.eldanex.base.file;

import java.util.regex.Pattern;

public interface FileConstants {

  static enum FileField {
    FILE,
    FILENAME,
    FILEID,
    FOLDERID,
    SIZE,
    URI,
    URIID,
    CREATED,
    STATUS,
    COUNT,
    COUNTTOTAL,
    MODIFIED,
    OWNER,
    FILE_RECEIVE_MAX_FAIL_COUNT,
    FILESCOUNT,
    FILESSIZE,
    TOTALFILESSIZE,
    COUNTSENT,
    COUNTRECEIVED,
    PARENTURIID,
    SIZE_COMPRESSED,
    INTERRUPTED_COUNT,
    COUNTPENDINGSEND,
    COUNTPENDINGRECEIVE;
  }

  static enum FileStatus {
    FILE_STATUS_ALLFILES (2),    
    FILE_STATUS_PENDING_RECEIVE (21),
    FILE_STATUS_RECEIVING(22),
    FILE_STATUS_RECEIVED(23),
    FILE_STATUS_PENDING_SEND(24),
    FILE_STATUS_SENDING(25),
    FILE_STATUS_SENT(26), 
    FILE_STATUS_FAILED(27),
    FILE_STATUS_PENDING_SEND_ONDEMAND(28),
    FILE_STATUS_RECEIVE_FAILED(29),    
    FILE_STATUS_SEND_FAILED(30),
    FOLDER_STATUS_PENDING(0),
    FOLDER_STATUS_PROCESSED(1);

    private final byte value;

    private FileStatus(final Number value) {
      this.value = value.byteValue();
    }

    public final byte getValue() {
      return value;
    }
  }

  Pattern IGNORED_FILE_PATTERN = Pattern.compile("~.*|Thumbs\\.db|\\.part|\\.lnk|\\.bak|\\.tmp",
        Pattern.UNIX_LINES | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
}
