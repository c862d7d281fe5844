/*
 * Wraps one DOM document and offers path-based reads and edits on it. Each constructor sets both
 * the document and the root element, and load replaces both. The string-path methods put the
 * root's name in front of the path before evaluating XPath, so callers write paths below the root,
 * such as "/db/host". Lookups return null, empty strings or empty collections when a path is
 * missing or evaluation fails. createPath builds missing segments one level at a time through
 * getNode and createNode. Output goes through a shared transformer factory, either for the whole
 * document or for a single node.
 */
package com.eldanex.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Provide a DOM Document implementation.
 */
public class XMLObject {
  // The document
  private Document document;

  // Static objects for loading entities
  private final static XPath xpath;
  /**
   * Shared by all instances; each parse or new document asks it for a fresh DocumentBuilder.
   */
  private final static DocumentBuilderFactory documentBuilderFactory;
  private final static TransformerFactory transformerFactory;
  /**
   * Used to prefix the root name in getNode and getNodes, to split paths in createPath and to join
   * names in getPath.
   */
  private final static String pathSeparator = "/";
  static {
    xpath = XPathFactory.newInstance().newXPath();
    documentBuilderFactory = DocumentBuilderFactory.newInstance();
    // Namespace handling is off, so XPath expressions match elements by their names exactly as
    // written in the XML.
    documentBuilderFactory.setNamespaceAware(false);
    documentBuilderFactory.setValidating(false);
    // Comment nodes are dropped during parsing, so they never show up among child nodes and are
    // not written back by save or toString.
    documentBuilderFactory.setIgnoringComments(true);
    // Do not load external entities or DTDs
    try {
      // Turns off expansion of external general and parameter entities and loading of an external
      // DTD for every document this class parses.
      documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (ParserConfigurationException ex) {
    }
    transformerFactory = TransformerFactory.newInstance();
  }
  /**
   * Element that string paths are resolved against; always the document element of the current
   * document.
   */
  private Node root;

  /**
   * Starts from an empty document holding a single element named root, so getNode("/a") evaluates
   * /root/a.
   */
  public XMLObject() throws Exception {
    // Create the doc object
    this.document = documentBuilderFactory.newDocumentBuilder().newDocument();

    // Assign rootnode to the doc
    Element rootEl = document.createElement("root");
    this.document.appendChild(rootEl);
    // The only child is the element just appended, so root is also the document element.
    this.root = this.document.getFirstChild();
  }

  public XMLObject(File file) throws Exception {
    // The file stream is closed when parsing returns or throws.
    try (InputStream in = new FileInputStream(file)) {
      parseStream(in);
    }
  }

  /**
   * Unlike the File constructor, this one leaves closing the stream to the caller.
   */
  public XMLObject(InputStream in) throws Exception {
    parseStream(in);
  }

  public XMLObject(String flow) throws Exception {
    // The string is encoded to UTF-8 bytes and parsed like any other stream.
    this(new ByteArrayInputStream(flow.getBytes("UTF-8")));
  }

  /**
   * Replaces the current document and root entirely; nodes taken from the earlier document no
   * longer belong to this object's document.
   */
  public void load(String flow) throws Exception {
    parseStream(new ByteArrayInputStream(flow.getBytes("UTF-8")));
  }

  /**
   * The document field is assigned only after parse returns, so a parse failure during load leaves
   * the previous document and root in place.
   */
  private void parseStream(InputStream in) throws Exception {
    // Create DOM doc
    document = documentBuilderFactory.newDocumentBuilder().parse(in);

    // Set root
    this.root = this.document.getDocumentElement();
  }

  /**
   * Get the first node found at the specified path below the root, or null if
   * there is none.
   */
  public Node getNode(String path) {
    // Example: with root element config, getNode("/db/host") evaluates /config/db/host; the path
    // must start with the separator, since "db/host" would become /configdb/host. An empty path
    // selects the root itself.
    try {
      // Has to be prepended with root-node
      path = pathSeparator + root.getNodeName() + path;
      NodeList nodes = (NodeList) xpath.evaluate(path, document.getDocumentElement(), XPathConstants.NODESET);
      // No match yields null, and an invalid expression is caught and also yields null.
      if (nodes.getLength() == 0) {
        return null;
      }
      return nodes.item(0);
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * Evaluated exactly as given against parent, with no root prefix; a relative expression such as
   * "item" selects children of parent.
   */
  public Node getNode(Node parent, String path) {
    try {
      NodeList nodes = (NodeList) xpath.evaluate(path, parent, XPathConstants.NODESET);
      if (nodes.getLength() == 0) {
        return null;
      }
      return nodes.item(0);
    } catch (Exception ex) {
      return null;
    }
  }

  public String getNodeText(String path) {
    try {
      // A missing node makes getNode return null, which throws here and becomes the empty string,
      // so an absent node and blank text look the same.
      return this.getNode(path).getTextContent().trim();
    } catch (Exception ex) {
      return "";
    }
  }

  /**
   * Same fallback as the path form, but the path is evaluated relative to parent.
   */
  public String getNodeText(Node parent, String path) {
    try {
      return this.getNode(parent, path).getTextContent().trim();
    } catch (Exception ex) {
      return "";
    }
  }

  /**
   * Only element children are kept, skipping text and CDATA; a missing path leaves the list empty.
   */
  public List<Node> getChildNodes(String path) {
    List<Node> list = new LinkedList<Node>();
    try {
      Node node = this.getNode(path);
      NodeList nodes = node.getChildNodes();
      for (int i = 0; i < nodes.getLength(); i++) {
        node = nodes.item(i);
        if (node.getNodeType() == Node.ELEMENT_NODE) {
          list.add(node);
        }
      }
    } catch (Exception ex) {
    }
    return list;
  }

  public List<Node> getNodes(String path) {
    // Has to be prepended with root-node
    path = pathSeparator + root.getNodeName() + path;
    return selectElementNodes(path, document.getDocumentElement());
  }

  public List<Node> getNodes(Node parent, String path) {
    return selectElementNodes(path, parent);
  }

  /**
   * Keeps only element hits, so an expression selecting attributes or text gives an empty list, as
   * does an invalid expression.
   */
  private static List<Node> selectElementNodes(String xpath2, Node el) {
    List<Node> list = new LinkedList<Node>();
    try {
      NodeList nodes = (NodeList) xpath.evaluate(xpath2, el, XPathConstants.NODESET);

      Node tmp;
      for (int i = 0; i < nodes.getLength(); i++) {
        tmp = nodes.item(i);
        if (tmp.getNodeType() == Node.ELEMENT_NODE) {
          list.add(tmp);
        }
      }
    } catch (Exception ex) {
    }
    return list;
  }

  /**
   * A missing path gives a null node, which the Node overload turns into an empty map.
   */
  public Map<String, String> getProperties(String configPath) {
    return getProperties(getNode(configPath));
  }

  public Map<String, String> getProperties(Node parent) {
    // Insertion-ordered, so keys follow document order; a repeated child name keeps its last text
    // at the position of its first occurrence.
    Map<String, String> propMap = new LinkedHashMap<String, String>();
    try {
      NodeList nodes = parent.getChildNodes();
      for (int i = 0; i < nodes.getLength(); i++) {
        parent = nodes.item(i);
        if (parent.getNodeType() == Node.ELEMENT_NODE) {
          // Text is not trimmed here, unlike getNodeText, and includes the text of any nested
          // elements.
          propMap.put(parent.getNodeName(), parent.getTextContent());
        }
      }
    } catch (Exception ex) {
    }
    return propMap;
  }

  /**
   * Get the underlying doc object.
   */
  public Document getDocument() {
    return document;
  }

  /**
   * Create a path from all paths found in the specified path starting from the
   * root. A path is a path separated by a forward slash
   * 
   */
  public Node createPath(String str) throws Exception {
    // Example: createPath("a/b") on an empty root looks up /a, creates a under the root, then
    // looks up /a/b and creates b under a; the last node found or created is returned.
    Node el = null;
    if (str == null || str.isEmpty()) {
      el = root;
    } else {
      // See if we have a node already
      String[] nodes = str.split(pathSeparator);
      StringBuilder parentPath = new StringBuilder();
      // A string made only of separators, such as "/", splits into an empty array and resolves to
      // the root.
      if (nodes == null || nodes.length == 0) {
        el = root;
      } else {
        for (String node : nodes) {
          // Empty segments from leading or doubled separators are skipped, so "/a//b" behaves like
          // "a/b".
          if (node.length() > 0) {
            // At each level only the first match is reused; siblings with the same name after it
            // are never visited.
            el = getNode(parentPath.toString() + pathSeparator + node);
            if (el == null) {
              // For the first segment parentPath is empty, and getNode("") resolves to the root,
              // so the new element is attached there.
              el = createNode(parentPath.toString(), node);
            }
            parentPath.append(pathSeparator).append(node);
          }
        }
      }
    }
    return el;
  }

  /**
   * Create a new node with the specified node name at the specified parent node
   * under the root.
   * 
   * No duplicate checking is applied.
   */
  public Node createNode(String forPath, String nodeName) throws Exception {
    // A path that matches nothing gives a null parent, and the append throws to the caller.
    return createNode(getNode(forPath), nodeName);
  }

  public Node createNode(Node parent, String nodeName) throws Exception {
    // The new element is created by this document, so parent must belong to it as well.
    return parent.appendChild(document.createElement(nodeName));
  }

  public Node createNode(Node parent, Node child) throws Exception {
    // child must already belong to this document; a node from another document goes through
    // importNode first.
    return parent.appendChild(child);
  }

  /**
   * Get the XML source for a stream transformer
   */
  public Source getSource() {
    return new javax.xml.transform.dom.DOMSource(document);
  }

  public void save(OutputStream out) throws Exception {
    // A new transformer is made for each call, with default output settings, including the XML
    // declaration.
    javax.xml.transform.Transformer transformer = transformerFactory.newTransformer();
    DOMSource source = new DOMSource(document);
    StreamResult result = new StreamResult(out);
    transformer.transform(source, result);
  }

  /**
   * Import a node into the document
   * 
   * @param parentNode Path of the parent node to add to
   * @param element    The element to be appended to the parent
   */
  public void importNode(String parentNode, Node element) {
    // Deep-copies element and its subtree into this document and appends the copy; the original
    // node stays in its own document.
    getNode(parentNode).appendChild(document.importNode(element, true));
  }

  @Override
  public String toString() {
    try {
      // Writes the whole document, declaration included, into a StringWriter; any transform
      // failure returns null instead of throwing.
      javax.xml.transform.Transformer transformer = transformerFactory.newTransformer();

      javax.xml.transform.dom.DOMSource source = new javax.xml.transform.dom.DOMSource(document);
      StreamResult result = new StreamResult(new java.io.StringWriter());

      transformer.transform(source, result);

      return result.getWriter().toString();
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * Get a string representation of a node
   * 
   * @param path The node path
   */
  public String toString(String path) {
    return this.toString(getNode(path));
  }

  public String toString(Node node) {
    try {
      javax.xml.transform.dom.DOMSource domSource = new javax.xml.transform.dom.DOMSource(node);
      javax.xml.transform.Transformer transformer = transformerFactory.newTransformer();
      // Unlike the whole-document form, the declaration is left out so the fragment can be
      // embedded in other text.
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      StreamResult sr = new StreamResult(out);
      transformer.transform(domSource, sr);
      // Decoded as UTF-8, the transformer's default output encoding.
      return new String(out.toByteArray(), "UTF-8");
    } catch (Exception ex) {
      // An unresolved path passes null here; the resulting failure is caught and gives the empty
      // string.
      return "";
    }
  }

  /**
   * Get the values for the specified property
   * 
   * @param parent     Path of the node to search under
   * @param objectName The property object to search for
   */
  public Collection<String> getValues(String parent, String objectName) {
    // Searches all descendants, not only direct children; the HashSet drops repeated values and
    // does not keep document order.
    NodeList objects = ((Element) getNode(parent)).getElementsByTagName(objectName);
    Collection<String> objVals = new HashSet<String>();
    for (int i = 0; i < objects.getLength(); i++) {
      objVals.add(objects.item(i).getTextContent());
    }
    return objVals;
  }

  public void addAttributes(String atNodePath, Map<String, String> attribs) throws Exception {
    // Attributes with the same name are overwritten; a path that matches nothing throws.
    Element node = (Element) getNode(atNodePath);
    for (String attName : attribs.keySet()) {
      node.setAttribute(attName, attribs.get(attName));
    }
  }

  public void addAttribute(String atNodePath, String attName, String attValue) throws Exception {
    Element node = (Element) getNode(atNodePath);
    node.setAttribute(attName, attValue);
  }

  public void addAttribute(Node node, String attName, String attValue) throws Exception {
    Element el = (Element) node;
    el.setAttribute(attName, attValue);
  }

  public String getAttribute(String nodePath, String attName) {
    try {
      // A missing node or attribute gives the empty string, the same value as an attribute set to
      // "".
      return getNode(nodePath).getAttributes().getNamedItem(attName).getNodeValue();
    } catch (Exception ex) {
      return "";
    }
  }

  public String getAttribute(Node node, String attName) {
    try {
      return node.getAttributes().getNamedItem(attName).getNodeValue();
    } catch (Exception ex) {
      return "";
    }
  }

  public Map<String, String> getAttributes(Node node) {
    Map<String, String> map = new LinkedHashMap<String, String>();
    try {
      // A node without attributes, or a null node, gives an empty map.
      if (node.hasAttributes()) {
        NamedNodeMap nnm = node.getAttributes();
        int count = nnm.getLength();
        for (int i = 0; i < count; i++) {
          try {
            // The inner catch skips an entry that fails and keeps collecting the rest.
            Attr attr = (Attr) nnm.item(i);
            map.put(attr.getNodeName(), attr.getNodeValue());
          } catch (Exception ex) {
          }
        }
      }
    } catch (Exception ex) {
    }
    return map;
  }

  public void addValue(String parent, String objectName, String objectValue) {
    try {
      // A missing parent path is created, then looked up again; any exception during creation or
      // appending is caught and nothing more is added.
      Node parentn = getNode(parent);
      if (parentn == null) {
        // Create the path
        createPath(parent);
        parentn = getNode(parent);
      }
      addValue(parentn, objectName, objectValue);
    } catch (Exception ex) {
    }
  }

  /**
   * Add a value as a CDATA element to a node. Null or empty values are ignored.
   * 
   * @param parent      Where the property nodes will be placed
   * @param objectName  The name to be given to the node
   * @param objectValue The value to add
   */
  public void addValue(Node parent, String objectName, String objectValue) throws Exception {
    // Null or empty values add nothing; otherwise each call appends a new element, so repeated
    // calls create sibling elements.
    if (objectValue == null || objectValue.isEmpty()) {
      return;
    }
    Collection<String> vals = new HashSet<String>();
    vals.add(objectValue);
    if (!vals.isEmpty()) {
      Element element = document.createElement(objectName);
      parent.appendChild(element);
      // The value is wrapped in CDATA, so markup characters are written without escaping.
      element.appendChild(document.createCDATASection(objectValue));
    }
  }

  public boolean addValues(String parent, String objectName, Collection<String> values) throws Exception {
    boolean ok = false;
    Node parentn = getNode(parent);
    if (parentn == null) {
      // Create the path
      createPath(parent);
      parentn = getNode(parent);
    }

    // Unlike addValue, values go in as plain text nodes, and an empty collection adds nothing and
    // returns false.
    if (!values.isEmpty()) {
      for (String value : values) {
        Element element = document.createElement(objectName);
        parentn.appendChild(element);
        element.appendChild(document.createTextNode(value));
      }
      ok = true;
    }
    return ok;
  }

  public boolean addValues(String parentNode, Map<String, Collection<String>> values) throws Exception {
    boolean ok = false;
    // Every key is written under the same parent; the result is the one from the last key, so an
    // empty last collection gives false.
    for (String key : values.keySet()) {
      ok = this.addValues(parentNode, key, values.get(key));
    }
    return ok;
  }

  /**
   * A path that matches nothing gives a null parent; the lookups below then fail or find nothing,
   * and no change is made.
   */
  public void updateValue(String parent, String objectName, String objectValue) {
    updateValue(getNode(parent), objectName, objectValue);
  }

  public void updateValue(Node parent, String objectName, String objectValue) {
    try {
      // A null or empty value removes the first matching child instead of writing an empty
      // element.
      if (objectValue == null || objectValue.isEmpty()) {
        Node node = getNode(parent, objectName);
        if (node != null) {
          this.remove(node);
        }
        return;
      } else {
        // Check if it exists
        if (getNode(parent, objectName) == null) {
          createNode(parent, objectName);
        }
        Node node = getNode(parent, objectName);
        // Only the first child is replaced; any later children of the node stay after the new
        // CDATA.
        if (node.getFirstChild() == null) {
          node.appendChild(document.createCDATASection(objectValue));
        } else {
          node.replaceChild(document.createCDATASection(objectValue), node.getFirstChild());
        }
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Remove a node at the specified path
   */
  public void remove(String nodePath) {
    remove(getNode(nodePath));
  }

  /**
   * Remove the specified node from the xml
   */
  public void remove(Node node) {
    try {
      // A null or detached node has no parent; the resulting exception is caught, so nothing is
      // removed.
      node.getParentNode().removeChild(node);
    } catch (Exception ex) {
    }
  }

  public void rename(Node node, String newName) {
    // Keeps the node's existing namespace URI and changes only its name.
    document.renameNode(node, node.getNamespaceURI(), newName);
  }

  /**
   * Walks up from node, putting "/name" in front for each ancestor until it reaches one whose name
   * equals the root's name ignoring case. Example: b in <root><a><b/></a></root> gives "/a/b",
   * which getNode accepts back; the root itself gives "".
   */
  public String getPath(Node node) {
    StringBuilder sb = new StringBuilder();
    while (node != null) {
      if (!node.getNodeName().equalsIgnoreCase(root.getNodeName())) {
        sb.insert(0, node.getNodeName()).insert(0, pathSeparator);
        node = node.getParentNode();
      } else {
        break;
      }
    }
    return sb.toString();
  }

  /**
   * Get the document root
   */
  public Node getRoot() {
    return this.root;
  }
}
