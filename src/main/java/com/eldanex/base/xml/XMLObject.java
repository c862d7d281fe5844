/*
 * Wraps an XML document behind one fixed API while the real parser class is picked at run time. A
 * static implementation choice, shared by every instance, maps to a class name; each constructor
 * loads that class by reflection, calls its constructor with the matching argument type and keeps
 * the result as an IXMLObject. Every other method forwards straight to that object, so behaviour,
 * errors and return values come from the chosen implementation. Call setImplementation before
 * constructing the objects it should affect.
 */
package com.eldanex.base.xml;

import com.eldanex.base.service.PreferencesService;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class XMLObject {
  /**
   * Defaults to JAVA; being static, a change applies to instances created afterwards, while
   * existing ones keep the object they already built.
   */
  private static IXMLObject.IMPL impl = IXMLObject.IMPL.JAVA;
  IXMLObject xo;
  /**
   * Besides switching the static choice, records its name under the IMPL property key through
   * PreferencesService.
   */
  public static void setImplementation(IXMLObject.IMPL _impl) {
    impl = _impl;
    PreferencesService.setPref(IXMLObject.PROPS.IMPL.name(), impl.name());
  }
  /**
   * Maps JAVA and CUSTOM to fixed class names; any other value leaves null, and Class.forName then
   * throws in the calling constructor.
   */
  private String getClassName() throws Exception {
    String className = null;
    switch (impl) {
    case JAVA: 
      className = "com.eldanex.base.xml.XMLObjectImpl";
      break;
    case CUSTOM:
      className = "com.eldanex.xml.XMLObjectImpl";
      break;
    default:
      break;
    }
    return className;
  }
  public XMLObject() throws Exception {
    // The loaded class needs a public no-argument constructor, or getConstructor throws
    // NoSuchMethodException; cast throws ClassCastException if the instance is not an IXMLObject.
    Constructor constructor = Class.forName(getClassName()).getConstructor();
    xo = (IXMLObject) 
        IXMLObject.class.cast(constructor.newInstance());
  }
  public XMLObject(File f) throws Exception {
    // Wraps the single argument for reflective newInstance; getConstructor looks up a public
    // constructor taking exactly File, and anything that constructor throws arrives wrapped in
    // InvocationTargetException.
    Object[] args = new Object[1];
    args[0] = f;
    Constructor constructor = Class.forName(getClassName()).
        getConstructor(File.class);
    xo = (IXMLObject) 
        IXMLObject.class.cast(constructor.newInstance(args));
  }
  public XMLObject(InputStream is) throws Exception {
    Object[] args = new Object[1];
    args[0] = is;
    Constructor constructor = Class.forName(getClassName()).
        getConstructor(InputStream.class);
    xo = (IXMLObject) 
        IXMLObject.class.cast(constructor.newInstance(args));
  }
  public XMLObject(String xml) throws Exception {
    Object[] args = new Object[1];
    args[0] = xml;
    Constructor constructor = Class.forName(getClassName()).
        getConstructor(String.class);
    xo = (IXMLObject) 
        IXMLObject.class.cast(constructor.newInstance(args));

  }
  /**
   * From here on each method is a one-line pass-through to xo, adding no checks or conversions.
   */
  public Node getNode(String path) {
    return xo.getNode(path);
  }
  public Node getNode(String parentPath, String subPath) {
    return xo.getNode(parentPath, subPath);
  }
  public String getNodeText(String path) {
    return xo.getNodeText(path);
  }
  public String getNodeText(Node node, String subPath) {
    return xo.getNodeText(node, subPath);
  }
  public List<Node> getNodes(String path) {
    return xo.getNodes(path);
  }
  public List<Node> getNodes(String parentPath, String subPath) {
    return xo.getNodes(parentPath, subPath);
  }
  public Map<String, String> getProperties(String path) {
    return xo.getProperties(path);
  }
  public Node createPath(String path) throws Exception {
    return xo.createPath(path);
  }
  public Node createNode(String parentPath, String nodeName) throws Exception {
    return xo.createNode(parentPath, nodeName);
  }
  /**
   * Declares no checked exception, unlike the stream overload below.
   */
  public void save(File f) {
    xo.save(f);
  }
  public void save(OutputStream f) throws Exception {
    xo.save(f);
  }
  public String toString() {
    return xo.toString();
  }
  public String toString(String path) {
    return xo.toString(path);
  }
  public Collection<String> getValues(String path, String propertyName) {
    return xo.getValues(path, propertyName);
  }
  public void addAttributes(String path, Map<String, String> attributes) throws Exception {
    xo.addAttributes(path, attributes);
  }
  public void addAttribute(String path, String key, String value) throws Exception {
    xo.addAttribute(path, key, value);
  }
  public String getAttribute(String path, String key) {
    return xo.getAttribute(path, key);
  }
  public void addValue(String path, String propertyName, String value) {
    xo.addValue(path, propertyName, value);
    
  }
  public boolean addValues(String path, String propertyName, 
      Collection<String> values) throws Exception {
    return xo.addValues(path, propertyName, values);
  }
  public boolean addValues(String path, Map<String, Collection<String>> values) 
      throws Exception  {
    return xo.addValues(path, values);
  }
  public void updateValue(String path, String property, String value) {
    xo.updateValue(path, property, value);
  }
  public void remove(String path) {
    xo.remove(path);
  }
  public String removeInvalidChars(String s) {
    return xo.removeInvalidChars(s);
  }
}
