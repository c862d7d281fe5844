/*
 * Maps file name extensions to MIME types from a bundled mime.types resource, with
 * application/octet-stream as the fallback. The singleton builds its table once at class load.
 */
package com.eldanex.base.util;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

/**
 * Lookup for mime types
 * This class is a singleton
 * 
 */
public class MimeTypes {

    private static MimeTypes instance = new MimeTypes();

    public static MimeTypes getInstance() {
        return instance;
    }
    private Properties mimeTypes = new Properties();
    private String STR_DOT = ".";
    private String STR_MIME_OCTET = "application/octet-stream";

    private MimeTypes() {
        try {
            Properties tmptypes = new Properties();
            // The resource is resolved relative to this class's package; if it is missing, the
            // outer catch leaves the table empty and every lookup returns the fallback.
            try (InputStream in = MimeTypes.class.getResourceAsStream("mime.types")) {
                tmptypes.load(in);
            }
            for (Iterator iter = tmptypes.keySet().iterator(); iter.hasNext();) {
                Object key = iter.next();
                try {
                    String exts = tmptypes.getProperty(key.toString());
                    // Each resource key is a MIME type whose value lists space-separated
                    // extensions, inverted so that each extension points to its type; a repeated
                    // extension keeps the type put last.
                    String ext[] = exts.split(" ");
                    for (String e : ext) {
                        mimeTypes.put(e, key);
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }

    private String _getMimeType(String filename) {
        try {
            // With no dot, lastIndexOf gives -1, so the whole name becomes the extension;
            // "photo.JPG" yields "JPG", which is lowercased to "jpg" for the lookup.
            String ext = filename.substring(filename.lastIndexOf(STR_DOT) + 1, filename.length());
            String mime = null;
            if ((mime = mimeTypes.getProperty(ext.toLowerCase())) == null) {
                return STR_MIME_OCTET;
            }
            return mime;
        } catch (Exception e) {
            return STR_MIME_OCTET;
        }
    }

    /**
     * Gets the MIME type from a given filename
     * @param filename
     * @return
     */
    public static String getMimeType(String filename) {
        return getInstance()._getMimeType(filename);
    }
}
