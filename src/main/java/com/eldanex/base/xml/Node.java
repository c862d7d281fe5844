/*
 * Holds one parsed XML element as plain values: its path, name, text and two string maps, set once
 * in the constructor and read through getters.
 */
package com.eldanex.base.xml;

import java.util.Map;

public class Node {
  private String path;
  private String name;
  private String text;
  private Map<String, String> properties;
  private Map<String, String> attributes;
  public static enum PROPS {PATH, TEXT, ATTRIBUTES};
  public Node(String path, String name, String text, 
      Map<String, String> properties, Map<String, String> attributes) {
    this.path = path;
    this.name = name;
    this.text = text;
    this.properties = properties;
    this.attributes = attributes;
  }
  public String getName() {
    return name;
  }
  public String getTextContent() {
    return text;
  }
  /**
   * Returns the stored map itself, not a copy, so caller changes show up in this node;
   * getAttributes does the same.
   */
  public Map<String, String> getProperties() {
    return properties;
  }
  /**
   * Needs a non-null properties map, as getAttribute needs attributes, or the lookup throws
   * NullPointerException.
   */
  public String getProperty(String key) {
    return properties.get(key);
  }
  public String getAttribute(String key) {
    return attributes.get(key);
  }
  public Map<String, String> getAttributes() {
    return attributes;
  }
  public String getPath() {
    return path;
  }
  /**
   * Leaves the text content out of this summary.
   */
  public String toString() {
    return new StringBuilder("Name:").append(name).append(", path:").append(path).
        append(", attributes:").append(attributes).
        append(", properties:").append(properties).toString();
  }
}
