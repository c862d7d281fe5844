/*
 * Holds shared XML string constants: the standard declaration line plus literal start and end
 * tags, each defined as a matching pair. Grouped tags follow a plural container that wraps
 * singular entries, and some groups add a props block, so callers can concatenate them to build or
 * locate document fragments.
 */
package com.eldanex.base.xml;

import com.eldanex.base.service.IStrings;

public interface IXML extends IStrings {
  /**
   * Standard XML declaration naming version 1.0 and UTF-8; it belongs at the very start of a
   * document, before any of the tags below.
   */
  public static final String xmlTag = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

  /**
   * Interface fields are implicitly public static final; each _START literal must keep the same
   * tag name as its _END partner, or output built from them will not be well-formed.
   */
  public static final String XTAG_SPACES_START = "<spaces>";
  public static final String XTAG_SPACES_END = "</spaces>";
  public static final String XTAG_SPACE_START = "<space>";
  public static final String XTAG_SPACE_END = "</space>";
  public static final String XTAG_SPACEPROPS_START = "<spaceprops>";
  public static final String XTAG_SPACEPROPS_END = "</spaceprops>";
  
  public static final String XTAG_FILES_START = "<files>";
  public static final String XTAG_FILES_END = "</files>";
  public static final String XTAG_FILE_START = "<file>";
  public static final String XTAG_FILE_END = "</file>";
  public static final String XTAG_FILEPROPS_START = "<fileprops>";
  public static final String XTAG_FILEPROPS_END = "</fileprops>";
  
  
  
  /**
   * Message, content, request, options, message headers and data are single tags rather than
   * container and entry pairs.
   */
  public static final String XTAG_MSG_START = "<message>";
  public static final String XTAG_MSG_END = "</message>";
  public static final String XTAG_CONTENT_START = "<content>";
  public static final String XTAG_CONTENT_END = "</content>";

  public static final String XTAG_REQ_START = "<request>";
  public static final String XTAG_REQ_END = "</request>";

  public static final String XTAG_MEMBERS_START = "<members>";
  public static final String XTAG_MEMBERS_END = "</members>";
  public static final String XTAG_MEMBER_START = "<member>";
  public static final String XTAG_MEMBER_END = "</member>";

  public static final String XTAG_OPTIONS_START = "<options>";
  public static final String XTAG_OPTIONS_END = "</options>";

  public static final String XTAG_COMMENTS_START = "<comments>";
  public static final String XTAG_COMMENTS_END = "</comments>";
  public static final String XTAG_COMMENT_START = "<comment>";
  public static final String XTAG_COMMENT_END = "</comment>";

  public static final String XTAG_FOLDERS_START = "<folders>";
  public static final String XTAG_FOLDERS_END = "</folders>";
  public static final String XTAG_FOLDER_START = "<folder>";
  public static final String XTAG_FOLDER_END = "</folder>";

  public static final String XTAG_MSG_HEADERS_START = "<msgheaders>";
  public static final String XTAG_MSG_HEADERS_END = "</msgheaders>";

  public static final String XTAG_DATA_START = "<data>";
  public static final String XTAG_DATA_END = "</data>";

}
