package com.eldanex.base.file;

public interface MessageConstants {

  static enum MessageField {
    QUEUE,
    LP,
    LONGPOLL,
    LPV,
    LONGPOLLVAL,
    CONTENT,
    TOPIC,
    FILES,
    IMAGE,
    EMBEDDEDIMAGES,
    MESGID,
    STATUS_DELIVERY,
    FLOW,
    HASFILES,
    STATUS_READ,
    COUNT,
    DESCRIPTION,
    CREATED,
    MODIFIED,
    FCMSENT,
    ISGROUPCHAT,
    MEMBERS,
    FCMPAYLOAD,
    MESGCOUNTTOTAL;
  }

  static enum MessageType {
    // 0 - 9 - Local Messages
     MSG_SEND_UPDATES("0"),
     MSG_UPDATES_SENT("1"),
     MSG_SENDFILE("2"),
     MSG_FILERCVD_ACK("3"),
     MSG_SENDERFILEREMOVED("4"),
     MSG_SENDERSPACEREMOVED("5"),
     MSG_COMPLETEDMSGS("6"),
     MSG_CHAT("7"),
     MSG_CHAT_READ("71"),
     MSG_PING("8"),
     MSG_PONG("9"),

    // 10 - 19 - RDX Messages
     MSG_PROXY_REQ_PING("10"),
     MSG_PROXY_RCV_FILE("11"),
     MSG_PROXY_FILERCVD("12"),
     MSG_PROXY_SEND_SPACE("13"),
     MSG_PROXY_SPACE_SENT("14"),
     MSG_DOAUTH("15"),
     MSG_RESTART("16"),
     MSG_CONTACT_LOGOUT("17"),
     MSG_NOMESSAGE("18"),
     MSG_XFERABORTED("19"),

    // 20 - 30 - Common Messages
     MSG_SPACE("20"),
     MSG_ACCOUNTDEACTIVATED("21"),
     MSG_FORCELOGOUT("22"),
     MSG_VERSIONMISMATCH("23"),
     MSG_PROXY_SEND_COMMENTS("24"),
     MSG_PROXY_COMMENTS_SENT("25"),
     MSG_PROXY_ADD_COMMENT("26"),
     MSG_PROXY_SEND_FILEUPLOADSPACE("27"),
     MSG_PROXY_FILEUPLOADSPACE_SENT("28"),
     MSG_SYNCFILEREMOVED("29"),
     MSG_SYNCFILEREMOVED_ACK("30"),
    
     MSG_REMOVEPCFILE("31"),
     
     MSG_REMOVEMEMBER("32"),
     MSG_SENDSPACE("33"),
     MSG_REMOVECONTACT("34"),
     MSG_LEAVECHAT("35"),
     MSG_NOTIFICATION("36")
     ;

    private final String value;

    private MessageType(final String value) {
      this.value = value;
    }

    public final String getValue() {
      return value;
    }
  }
}
