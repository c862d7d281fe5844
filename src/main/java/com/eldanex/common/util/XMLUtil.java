/*
 * Static helpers for reading, flattening, saving and XSL-transforming XML. DOM parsing goes
 * through one builder-factory setup that turns off external entities and external DTD loading, and
 * both transform overloads parse their XML that way before passing the DOM to transformXSL.
 * flattenXML walks the tree recursively into a flat map keyed by hyphen-joined names. main
 * flattens a fixed local file and prints the result.
 */
package com.eldanex.common.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtil {
  public static XMLStreamReader loadXMLReader(File xml) throws Exception {
    // The whole file is read into memory first, so the file is not held open while the reader is
    // in use.
    return loadXMLReader(new ByteArrayInputStream(Files.readAllBytes(xml.toPath())));
  }

  public static XMLStreamReader loadXMLReader(InputStream is) throws Exception {
    XMLInputFactory inputFactory = XMLInputFactory.newInstance();
    // The stream reader is told not to resolve external entities.
    inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    return inputFactory.createXMLStreamReader(is);
  }

  public static Document loadXMLDocument(File xml) throws Exception {
    return loadXMLDocument(new FileInputStream(xml));
  }

  public static Document loadXMLDocument(InputStream is) throws Exception {
    // Each call builds a new factory with the entity and DTD settings below.
    DocumentBuilderFactory xmlBuilderFactory = newDocumentBuilderFactory();
    DocumentBuilder docBuilder = xmlBuilderFactory.newDocumentBuilder();
    return docBuilder.parse(is);
  }

  // A builder factory that does not load external entities or DTDs
  private static DocumentBuilderFactory newDocumentBuilderFactory() {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    try {
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (ParserConfigurationException ex) {
    }
    return factory;
  }

  public static Map<String, String> flattenXML(InputStream is) throws Exception {
    Map<String, String> map = new HashMap<String, String>();
    Document doc = loadXMLDocument(is);
    flattenNodes(doc.getDocumentElement().getChildNodes(), map);
    return map;
  }

  /**
   * Attributes give element-attribute keys, and text gives grandparent-parent keys. Example:
   * <config><db port="5"><host>x</host></db></config> yields db-port=5 and db-host=x.
   * Whitespace-only text counts as non-empty, so indented input adds keys whose trimmed value is
   * empty.
   */
  private static void flattenNodes(NodeList nodes, Map<String, String> map) {
    for (int i = 0; i < nodes.getLength(); i++) {
      if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
        NamedNodeMap attrs = nodes.item(i).getAttributes();
        for (int j = 0; j < attrs.getLength(); j++) {
          // Keys with the same name overwrite earlier ones, so for repeated elements only the last
          // value is kept.
          map.put(nodes.item(i).getNodeName().trim() + '-' + attrs.item(j).getNodeName().trim(), attrs.item(j).getNodeValue().trim());
        }
      } else if (nodes.item(i).getNodeType() == Node.TEXT_NODE) {
        String val = nodes.item(i).getNodeValue();
        if (val != null && !val.isEmpty()) {
          String nodeName = nodes.item(i).getParentNode().getNodeName();
          // For text directly inside the document element the grandparent is the document, whose
          // node name is "#document".
          if (nodes.item(i).getParentNode().getParentNode() != null) {
            nodeName = nodes.item(i).getParentNode().getParentNode().getNodeName() + '-' + nodeName;
          }
          map.put(nodeName.trim(), val.trim());
        }
      }
      // Recursion runs for every node; a text node's empty child list ends it.
      flattenNodes(nodes.item(i).getChildNodes(), map);
    }
  }

  /**
   * Get node matching tagname from an element
   * 
   * @param element
   * @param tagname
   * @return Element
   */
  public static Element getMatchedElement(Element element, String tagname) {
    // Look for a matching element
    NodeList nodes = element.getElementsByTagName(tagname);
    // getElementsByTagName searches all descendants in document order, so this is the first match
    // at any depth.
    if (nodes.getLength() > 0) {
      return (Element) nodes.item(0);
    }
    return null;
  }

  public static void saveXML(Node doc, OutputStream outputStream) throws Exception {
    // A transformer without a stylesheet copies the node unchanged, and the output stream is not
    // closed here.
    javax.xml.transform.TransformerFactory factory = javax.xml.transform.TransformerFactory.newInstance();
    javax.xml.transform.Transformer transformer = factory.newTransformer();
    javax.xml.transform.stream.StreamResult result = new javax.xml.transform.stream.StreamResult(outputStream);
    transformer.transform(new DOMSource(doc), result);
  }

  /**
   * Transform the specified xml with the specified style-sheet and writing to the
   * specified output
   * 
   * @param xml XML to apply the styling to
   * @param xsl Style sheet to apply
   * @param out Output file
   * @throws Exception
   */
  public static void transform(File xml, File xsl, File out) throws Exception {
    // Both streams are closed when the transform ends or throws; the XML is parsed directly from
    // its File.
    try (InputStream xslIS = new FileInputStream(xsl); OutputStream outOS = new FileOutputStream(out)) {
      transformXSL(newDocumentBuilderFactory().newDocumentBuilder().parse(xml), outOS, xslIS);
    }
  }

  /**
   * Transform the specified xml with the specified style-sheet and write the data
   * to the specified output steam
   * 
   * @param xmlIS XML to apply the styling to
   * @param xslIS Style sheet to apply
   * @param outOS Output stream
   * @throws Exception
   */
  public static void transform(InputStream xmlIS, InputStream xslIS, OutputStream outOS) throws Exception {
    transformXSL(newDocumentBuilderFactory().newDocumentBuilder().parse(xmlIS), outOS, xslIS);
    // The streams are closed only after a successful transform; if parsing or transforming throws,
    // they stay open for the caller.
    xmlIS.close();
    xslIS.close();
    outOS.close();
  }

  public static void transformXSL(Document xmlDocument, OutputStream output, InputStream style) throws Exception {
    // Compiles the stylesheet from the stream and applies it to the DOM, writing to output without
    // closing it.
    TransformerFactory tFactory = TransformerFactory.newInstance();
    StreamSource xsltSource = new StreamSource(style);
    DOMSource xmlSource = new DOMSource(xmlDocument);
    StreamResult result = new StreamResult(output);
    Transformer transformer = tFactory.newTransformer(xsltSource);
    transformer.transform(xmlSource, result);
  }

  public static void main(String[] args) throws Exception {
    String flow = FileUtil.readFileIntoString(new File("C:\\Users\\developer\\projects\\web\\test\\payments\\regnow.xml"));
    // getBytes uses the platform default charset to turn the text back into bytes for parsing.
    Map<String, String> flat = flattenXML(new ByteArrayInputStream(flow.getBytes()));
    System.out.println(flat);
  }
}
