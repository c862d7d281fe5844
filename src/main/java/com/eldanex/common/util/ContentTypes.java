/*
 * Classifies file names into coarse media types and looks up mime types by extension. At class
 * load it compiles five case-insensitive patterns from the image, video, document, document.zip
 * and audio entries of config/mediatypes.properties, read through PropertyManager. It also fills
 * an extension-to-mime-type table from the /config/mime.types resource. getMediaType tests the
 * patterns in a fixed order and the first match wins, while the mime-type helpers map a type by
 * the substrings it contains.
 */
package com.eldanex.common.util;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentTypes {

    public static enum MEDIA_TYPE {

        AUDIO, VIDEO, DOCUMENTS, DOCUMENTZIP, IMAGE, EMAIL, UNKNOWN
    }

    public static enum ITEM_TYPE {

        ROOT, COLLECTION, LIBRARY, SHELF, CONTENT, FOLDER, HYPERLINK, MESSAGE, UNKNOWN
    }

    private static PropertyManager propertyManager = PropertyManager.getInstance("config/mediatypes.properties", ContentTypes.class);
    /**
     * COMMENTS makes the configured patterns ignore whitespace and allow # comments, so a literal
     * space in a pattern must be escaped.
     */
    private static int patternFlags = Pattern.CASE_INSENSITIVE | Pattern.COMMENTS | Pattern.DOTALL | Pattern.UNICODE_CASE;
    private static Pattern imagePattern = Pattern.compile(propertyManager.get("image"), patternFlags);
    private static Pattern videoPattern = Pattern.compile(propertyManager.get("video"), patternFlags);
    private static Pattern documentPattern = Pattern.compile(propertyManager.get("document"), patternFlags);
    private static Pattern documentZipPattern = Pattern.compile(propertyManager.get("document.zip"), patternFlags);
    private static Pattern audioPattern = Pattern.compile(propertyManager.get("audio"), patternFlags);
    /**
     * Declared before the static block because static initializers run in textual order, so the
     * table exists when loadMimeTypes fills it.
     */
    private static Properties mimeTypes = new Properties();
    static {
        loadMimeTypes();
    }

    /**
     * With no dot, lastIndexOf is -1 and the whole name comes back; "a.tar.gz" gives "gz".
     */
    public static String getFileExtension(String fullFileName) {
        int extensionIndex = fullFileName.lastIndexOf(".");
        try {
            return fullFileName.substring(extensionIndex + 1, fullFileName.length());
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * With no dot, substring(0, -1) throws and the catch returns the name unchanged; "a.tar.gz"
     * gives "a.tar".
     */
    public static String getFileNameMinusExtension(String fullFileName) {
        int extensionIndex = fullFileName.lastIndexOf(".");
        try {
            return fullFileName.substring(0, extensionIndex);
        } catch (Exception ex) {
            return fullFileName;
        }
    }

    /**
     * Looks up the lowercased extension. A name without a dot is used whole as the extension, and
     * a missing entry gives "unknown".
     */
    public static String getMimeType(String fileName) {
        String extension = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
        String mimeType = mimeTypes.getProperty(extension.toLowerCase());
        if (mimeType == null) {
            mimeType = "unknown";
        }
        return mimeType;
    }

    /**
     * The first substring found decides, and application or text are tested first anywhere in the
     * string, so the subtype can decide as well as the main type.
     */
    public static MEDIA_TYPE getMediaTypeFromMimeType(String mimeType) {
        if (mimeType.contains("application") || mimeType.contains("text")) {
            return MEDIA_TYPE.DOCUMENTS;
        } else if (mimeType.contains("video")) {
            return MEDIA_TYPE.VIDEO;
        } else if (mimeType.contains("audio")) {
            return MEDIA_TYPE.AUDIO;
        } else if (mimeType.contains("image")) {
            return MEDIA_TYPE.IMAGE;
        } else {
            return MEDIA_TYPE.UNKNOWN;
        }
    }

    /**
     * find() accepts a match anywhere in the name, so a pattern must anchor itself to test only
     * the ending. Image wins over document when both match.
     */
    public static MEDIA_TYPE getMediaType(String fileNameWebForm) {
        fileNameWebForm = fileNameWebForm.toLowerCase();
        Matcher matcher = imagePattern.matcher(fileNameWebForm);
        if (matcher.find()) {
            return MEDIA_TYPE.IMAGE;
        }
        matcher = documentPattern.matcher(fileNameWebForm);
        if (matcher.find()) {
            return MEDIA_TYPE.DOCUMENTS;
        }
        matcher = documentZipPattern.matcher(fileNameWebForm);
        if (matcher.find()) {
            return MEDIA_TYPE.DOCUMENTZIP;
        }
        matcher = audioPattern.matcher(fileNameWebForm);
        if (matcher.find()) {
            return MEDIA_TYPE.AUDIO;
        }
        matcher = videoPattern.matcher(fileNameWebForm);
        if (matcher.find()) {
            return MEDIA_TYPE.VIDEO;
        }
        return MEDIA_TYPE.UNKNOWN;
    }

    private static MEDIA_TYPE getMediaTypeFromFileName(String fileNameWebForm) {
        String mimeType = getMimeType(fileNameWebForm);
        if (mimeType.contains("application") || mimeType.contains("text")) {
            return MEDIA_TYPE.DOCUMENTS;
        } else if (mimeType.contains("video")) {
            return MEDIA_TYPE.VIDEO;
        } else if (mimeType.contains("audio")) {
            return MEDIA_TYPE.AUDIO;
        } else if (mimeType.contains("image")) {
            return MEDIA_TYPE.IMAGE;
        } else {
            return MEDIA_TYPE.UNKNOWN;
        }
    }

    /**
     * Any failure, such as a missing resource making load fail, is swallowed and leaves the table
     * empty, so getMimeType then returns "unknown".
     */
    private static void loadMimeTypes() {
        try {
            Properties all = new Properties();
            try (InputStream in = ContentTypes.class.getResourceAsStream("/config/mime.types")) {
                all.load(in);
            }
            // each entry maps a mime type to a space separated list of extensions
            for (Object type : all.keySet()) {
                try {
                    for (String extensions : all.getProperty(type.toString()).split(" ")) {
                        // When two mime types list the same extension, the one iterated later
                        // wins, and Properties iterates in hash order.
                        mimeTypes.put(extensions, type);
                    }
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {
        }
    }

    private static void downloadMimeTypes() {
        try {
            URL url = new URL("http://svn.apache.org/repos/asf/httpd/httpd/trunk/docs/conf/mime.types");
            FileUtil.writeURLtoFile(url, new File("E:\\Workspace\\Common\\sharedCommon\\src\\config\\mime.types"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void main(String[] args) {
        loadMimeTypes();
    }
}
