/*
 * Mutable settings holder for a filter. It holds source and target directories, flags for preview,
 * attachments, timestamps and compression, direction and sender strings, and the option, metadata
 * and rule collections. Only the flags and strings have setters. The maps and the rule list are
 * fixed at construction and returned as stored, so a caller that changes a returned collection
 * changes this object.
 */
package com.eldanex.apps.desktop;

import java.io.File;
import java.util.List;
import java.util.Map;

public class FilterSettings {

    private File sourceDir;
    private File targetDir;
    private boolean enabled;
    /**
     * Free-form string; the only value set in this class is "Received".
     */
    private String direction;
    private boolean showPreview;
    private boolean includeAttachments;
    /**
     * "Any" is the default set by the collection constructor.
     */
    private String sender;
    private boolean showTimestamp;
    private boolean compressed;
    private Map<String, String> options;
    private Map<String, String> metadata;
    private List<Map<String, String>> rules;

    /**
     * Leaves every field at its Java default: flags false and the strings, maps and list null,
     * unlike the private constructor.
     */
    public FilterSettings() {
    }

    private File getSourceDir() {
        return null;
    }

    private File getTargetDir() {
        return null;
    }

    private static void resetDefaults() {
    }

    private static byte[] readBytes() throws Exception {
        return null;
    }

    /**
     * Enabled, preview, attachments, timestamp and compression all default to true, direction to
     * "Received" and sender to "Any"; the three collections are stored as passed in.
     */
    private FilterSettings(Map<String, String> options, Map<String, String> metadata, List<Map<String, String>> rules) {
        this.enabled = true;
        this.direction = "Received";
        this.showPreview = true;
        this.includeAttachments = true;
        this.sender = "Any";
        this.showTimestamp = true;
        this.compressed = true;
        this.options = options;
        this.metadata = metadata;
        this.rules = rules;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public boolean isIncludeAttachments() {
        return includeAttachments;
    }

    public void setIncludeAttachments(boolean includeAttachments) {
        this.includeAttachments = includeAttachments;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public boolean isShowTimestamp() {
        return showTimestamp;
    }

    public void setShowTimestamp(boolean showTimestamp) {
        this.showTimestamp = showTimestamp;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public List<Map<String, String>> getRules() {
        return rules;
    }

    public boolean isShowPreview() {
        return showPreview;
    }

    public void setShowPreview(boolean showPreview) {
        this.showPreview = showPreview;
    }

}
