/*
 * Wraps one in-memory DOM document and exposes it through slash-separated paths that are resolved
 * with XPath. Each string lookup first goes through getNodePath, which strips punctuation and puts
 * the root element's name in front. It then goes through xpathToNode or xpathToNodeList, which use
 * a class-wide cache of compiled expressions. Results are returned as the package's Node values,
 * built by xmlNodeToCustom with an indexed path, text, a child-element map and attributes. Writers
 * create missing elements with _createPath, add CDATA or text children, set attributes, remove
 * matches and serialize with a Transformer. Most methods lock on the document object held at call
 * time and return null, empty strings or empty collections instead of throwing.
 */
package com.eldanex.base.xml;

import com.eldanex.base.service.IOService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XMLObjectImpl implements IXMLObject
{
	
	
	/**
	 * Replaced wholesale by load; most methods synchronize on whatever object this field holds at
	 * the moment they run.
	 */
	private Document document;
	/**
	 * Instance XPath used to compile new cache entries and for uncompiled fallback evaluation when
	 * a cached expression fails.
	 */
	private final XPath xPath = XPathFactory.newInstance().newXPath();
	private final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	private final TransformerFactory transformerFactory = TransformerFactory.newInstance();

	private static final String STR_FORWARD_SLASH = "/";
	/**
	 * The document element: evaluation context for lookups and the name that getNodePath puts in
	 * front of every path; reset by load.
	 */
	org.w3c.dom.Node rootElement;


	/**
	 * Starts from an empty document whose only element is named root, so path lookups resolve
	 * under that element.
	 */
	public XMLObjectImpl() throws Exception
	{
		// Factory settings must be applied before newDocumentBuilder, since a builder takes the
		// settings current when it is created.
		setFactory();
		this.document = factory.newDocumentBuilder().newDocument();
		Element e = document.createElement("root");
		this.document.appendChild(e);
		this.rootElement = document.getFirstChild();
	}

	/**
	 * The whole stream is read into a String and parsed from its UTF-8 bytes. The caller's stream
	 * is closed here, and failures to close are ignored.
	 */
	public XMLObjectImpl(InputStream xmlStream) throws Exception
	{
		setFactory();
		try
		{
			String xml = IOService.readStreamIntoString(xmlStream);
			ByteArrayInputStream bais = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			this.load(bais);
			try
			{
				bais.close();
			}
			catch (Exception e)
			{
			}
		}
		finally
		{
			try
			{
				xmlStream.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	public XMLObjectImpl(File xmlFile) throws Exception
	{
		this(new FileInputStream(xmlFile));
	}

	public XMLObjectImpl(String xml) throws Exception
	{
		this(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	/**
	 * Parses without namespace handling or validation and drops comments, so prefixed names stay
	 * plain node names and comment nodes are not kept in the DOM.
	 */
	private void setFactory()
	{
		this.factory.setNamespaceAware(false);
		this.factory.setValidating(false);
		this.factory.setIgnoringComments(true);
		// keep the parser from resolving external entities and DTDs
		try
		{
			this.factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			this.factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			this.factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (ParserConfigurationException e)
		{
		}
		// Reached even when one of the features above is unsupported, because that exception is
		// swallowed.
		this.factory.setXIncludeAware(false);
		this.factory.setExpandEntityReferences(false);
	}



	/**
	 * Replaces the whole document; earlier nodes and the old root element are dropped.
	 */
	@Override
	public void load(String xml) throws Exception
	{
		this.load(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}


	/**
	 * Creates a new builder per call from the shared factory; it locks this instance rather than
	 * the document, because the document itself is swapped here.
	 */
	private synchronized void load(final InputStream iStream) throws Exception
	{
		DocumentBuilder builder = this.factory.newDocumentBuilder();
		// All three callbacks are empty, so warnings and errors are not reported through this
		// handler.
		builder.setErrorHandler(new ErrorHandler()
		{

			@Override
			public void warning(SAXParseException exception) throws SAXException
			{
			}

			@Override
			public void error(SAXParseException exception) throws SAXException
			{
			}

			@Override
			public void fatalError(SAXParseException exception) throws SAXException
			{
			}
		});
		// rootElement must be reset along with the document, or path prefixes and evaluation
		// contexts would still point into the old tree.
		this.document = builder.parse(iStream);
		this.rootElement = this.document.getDocumentElement();
	}

	/**
	 * Returns null when nothing matches or evaluation fails.
	 */
	@Override
	public Node getNode(String path)
	{
		return xmlNodeToCustom(_getNode(path));
	}

	/**
	 * With a root element named config, "/a/b" becomes "/config/a/b" while "/config/a" is kept as
	 * is; stripping runs first, so "/a:b" is looked up as "/config/ab".
	 */
	private String getNodePath(String path)
	{
		path = removeInvalidChars(path);
		String _path = STR_FORWARD_SLASH.concat(rootElement.getNodeName());
		if (!path.startsWith(_path))
		{
			path = _path.concat(path);
		}
		return path;
	}

	/**
	 * Absolute lookup from the root; any failure, including a malformed expression, becomes null.
	 */
	private org.w3c.dom.Node _getNode(String path)
	{
		synchronized (this.document)
		{
			try
			{
				path = getNodePath(path);
				org.w3c.dom.Node node = this.xpathToNode(path, rootElement);
				return node;
			}
			catch (Exception e)
			{
				return null;
			}
		}

	}


	/**
	 * Joins the two parts with exactly one slash, so ("/a", "b") and ("/a", "/b") both resolve the
	 * same node as getNode("/a/b").
	 */
	@Override
	public Node getNode(String parentPath, String subPath)
	{
		return xmlNodeToCustom(_getNode(parentPath + (subPath.startsWith(STR_FORWARD_SLASH) ? subPath
				: STR_FORWARD_SLASH.concat(subPath))));
	}

	/**
	 * Two-step lookup: subPath is evaluated with the node found at parentPath as context, so a
	 * relative subPath such as "b[2]" picks among that node's own children; null if either step
	 * fails.
	 */
	public Node getNode1(String parentPath, String subPath)
	{
		return xmlNodeToCustom(_getNode(_getNode(parentPath), subPath));
	}
	
	/**
	 * Unlike the string lookups, subPath gets no character stripping and no root prefix here.
	 */
	private org.w3c.dom.Node _getNode(org.w3c.dom.Node parentNode, String subPath)
	{
		synchronized (this.document)
		{
			try
			{
				org.w3c.dom.Node node = xpathToNode(subPath, parentNode);
				return node;
			}
			catch (Exception e)
			{
			}

			return null;
		}
	}


	/**
	 * Returns the trimmed text of the first match, or an empty string when the node is missing,
	 * since the resulting NullPointerException is caught.
	 */
	@Override
	public String getNodeText(String path)
	{
		synchronized (this.document)
		{
			String value = "";
			try
			{
				value = _getNode(path).getTextContent().trim();
			}
			catch (Exception e)
			{
			}
			return value;
		}
	}

	/**
	 * Joins the given node's path and subPath with one slash and reads the text at that absolute
	 * path; any failure yields an empty string.
	 */
	@Override
	public String getNodeText(Node node, String subPath)
	{
		try
		{
			String path = node.getPath() + (subPath.startsWith(STR_FORWARD_SLASH) ? subPath
					: STR_FORWARD_SLASH.concat(subPath));
			String value = this.getNodeText(path);
			return value;
		}
		catch (Exception e)
		{
		}

		return "";
	}

	private String getNodeText(org.w3c.dom.Node node, String subPath)
	{
		synchronized (this.document)
		{
			String value = "";
			try
			{
				value = this._getNode(node, subPath).getTextContent().trim();
			}
			catch (Exception e)
			{
			}
			return value;
		}
	}


	private List<org.w3c.dom.Node> getChildNodes(String path)
	{
		synchronized (this.document)
		{
			List<org.w3c.dom.Node> nodes = new LinkedList<org.w3c.dom.Node>();
			try
			{
				NodeList nodeList = _getNode(path).getChildNodes();
				for (int i = 0; i < nodeList.getLength(); i++)
				{
					org.w3c.dom.Node node = nodeList.item(i);
					if (node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
					{
						nodes.add(node);
					}
				}
			}
			catch (Exception e)
			{
			}

			return nodes;
		}
	}


	/**
	 * Unlike the other lookups, evaluation failures are rethrown as RuntimeException carrying the
	 * normalized path; matches that are not elements, such as attributes or text, are dropped.
	 */
	@Override
	public List<Node> getNodes(String nodePath)
	{

		synchronized (this.document)
		{
			List<Node> nodes = new LinkedList<Node>();
			nodePath = getNodePath(nodePath);
			try
			{
				NodeList nodesInside = xpathToNodeList(nodePath, rootElement);
				for (int i = 0; i < nodesInside.getLength(); i++)
				{
					org.w3c.dom.Node node = nodesInside.item(i);
					if (node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
					{
						nodes.add(xmlNodeToCustom(node));
					}
				}
			}
			catch (Exception e)
			{
				throw new RuntimeException(nodePath + ", err:" + e.getMessage());
			}
			return nodes;
		}
	}

	/**
	 * subPath is evaluated relative to the node found at parentPath; errors give an empty list.
	 */
	@Override
	public List<Node> getNodes(String parentPath, String subPath)
	{
		synchronized (this.document)
		{
			return getElementNodes(subPath, _getNode(parentPath));
		}
	}

	private List<Node> getElementNodes(String subPath, org.w3c.dom.Node parentNode)
	{
		synchronized (this.document)
		{
			List<Node> nodes = new LinkedList<Node>();
			try
			{
				// Evaluated directly by the instance XPath, without the compiled-expression cache.
				NodeList nodesInside = (((NodeList) this.xPath.evaluate(subPath, parentNode, XPathConstants.NODESET)));
				for (int i = 0; i < nodesInside.getLength(); i++)
				{
					org.w3c.dom.Node node = nodesInside.item(i);
					if (node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
					{
						nodes.add(xmlNodeToCustom(node));
					}
				}
			}
			catch (Exception e)
			{
			}
			return nodes;
		}
	}


	/**
	 * Maps each child element's name to its untrimmed text; gives an empty map when the node is
	 * missing.
	 */
	@Override
	public Map<String, String> getProperties(String path)
	{
		synchronized (this.document)
		{
			return getProperties(_getNode(path));
		}
	}

	/**
	 * A repeated child name overwrites the earlier value but keeps the first key's position, e.g.
	 * two children named a with texts 1 and 2 give {a=2}; the parameter is reused as the loop
	 * variable once its child list is taken.
	 */
	private Map<String, String> getProperties(org.w3c.dom.Node node)
	{

		synchronized (this.document)
		{
			Map<String, String> properties = new LinkedHashMap<String, String>();
			try
			{
				
				NodeList nl = node.getChildNodes();
				for (int i = 0; i < nl.getLength(); i++)
				{
					node = nl.item(i);
					if (node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
					{
						properties.put(node.getNodeName(), node.getTextContent());
					}
				}	
			}
			catch (Exception e)
			{
			}
			return properties;

		}

	}

	private Document getDocument()
	{
		return this.document;
	}

	/**
	 * Returns the deepest node of the path, creating each missing segment.
	 */
	@Override
	public Node createPath(String path) throws Exception
	{
		return this.xmlNodeToCustom(_createPath(path));
	}

	/**
	 * Segments are resolved one at a time against the accumulated path: for "/a/b" it looks up /a,
	 * appends a to the root if absent, then looks up /a/b and appends b under the first a. Empty
	 * segments from leading or doubled slashes are skipped, and a path such as "/" that splits
	 * into nothing returns the root.
	 */
	private org.w3c.dom.Node _createPath(String path) throws Exception
	{
		synchronized (this.document)
		{
			org.w3c.dom.Node tempNode = null;
			if (path == null || path.isEmpty())
			{
				tempNode = rootElement;
			}
			else
			{
				path = removeInvalidChars(path);
				String[] names = path.split(STR_FORWARD_SLASH);
				StringBuilder newPath = new StringBuilder();
				if (names == null || names.length == 0)
				{
					tempNode = rootElement;
				}
				else
				{
					for (String name : names)
					{
						if (name.length() > 0)
						{
							// An existing match is reused, so when names repeat, the first one in
							// document order is followed.
							tempNode = this._getNode(newPath.toString() + STR_FORWARD_SLASH + name);
							if (tempNode == null)
							{
								// newPath is empty for the first segment, and getNodePath turns
								// that into the root path, so top-level segments attach to the
								// root.
								tempNode = _createNode(newPath.toString(), name);

							}
							newPath.append(STR_FORWARD_SLASH).append(name);
						}
					}
				}
			}

			return tempNode;
		}
	}


	/**
	 * Always appends a new child, even if one with that name exists; a parentPath that matches
	 * nothing makes appendChild throw NullPointerException.
	 */
	@Override
	public Node createNode(String parentPath, String nodeName) throws Exception
	{
		return this.xmlNodeToCustom(_createNode(parentPath, nodeName));
	}

	private org.w3c.dom.Node _createNode(String parentPath, String nodeName) throws Exception
	{
		synchronized (this.document)
		{
			return createNode(_getNode(parentPath), nodeName);
		}
	}

	private org.w3c.dom.Node createNode(org.w3c.dom.Node parentNode, String nodeName) throws Exception
	{
		synchronized (this.document)
		{
			return parentNode.appendChild(document.createElement(nodeName));
		}
	}

	private org.w3c.dom.Node createNode(org.w3c.dom.Node parentNode, org.w3c.dom.Node newNode) throws Exception
	{
		synchronized (this.document)
		{
			return parentNode.appendChild(newNode);
		}
		
	}

	private Source getSource()
	{
		synchronized (this.document)
		{
			Source source = new DOMSource(this.document);
			return source;
		}

	}

	/**
	 * Writes through save(OutputStream) and closes the file in every case; write failures are
	 * swallowed.
	 */
	@Override
	public void save(File targetFile)
	{
		synchronized (this.document)
		{
			FileOutputStream fos = null;
			try
			{
				fos = new FileOutputStream(targetFile);
				this.save(fos);
			}
			catch (Exception e)
			{
				
			}
			finally
			{
				try
				{
					if (fos != null)
					{
						fos.close();
					}
				}
				catch (Exception e)
				{
				}
			}
		}
	}


	/**
	 * Serializes with the transformer's default output properties; the caller's stream is left
	 * open.
	 */
	@Override
	public void save(OutputStream os) throws Exception
	{
		synchronized (this.document)
		{
			StreamResult result = new StreamResult(os);
			transformerFactory.newTransformer().transform(new DOMSource(this.document), result);
		}

	}

	private void importNode(String parentNodeName, org.w3c.dom.Node node
			)
	{
		synchronized (this.document)
		{
			org.w3c.dom.Node parentNode = _getNode(parentNodeName);
			if (parentNode == null)
			{
				try
				{
					parentNode = _createPath(parentNodeName);
				}
				catch (Exception e)
				{
	
				}

			}
			parentNode.appendChild(document.importNode(node, true));
		}
		
	}



	/**
	 * Serializes the whole document including the XML declaration; returns null if the
	 * transformation fails.
	 */
	@Override
	public String toString()
	{
		synchronized (this.document)
		{
			try
			{
	
				Transformer transformer = transformerFactory.newTransformer();
				DOMSource source = new DOMSource(this.document);
				StreamResult result = new StreamResult(new StringWriter());
				transformer.transform(source, result);
				return result.getWriter().toString();
			}
			catch (Exception e)
			{
			}
			return null;
		}
	}



	@Override
	public String toString(String path)
	{
		synchronized (this.document)
		{
			return toString(_getNode(path));
		}
	}

	/**
	 * Serializes one node without an XML declaration and decodes the bytes as UTF-8; any failure
	 * yields an empty string.
	 */
	private String toString(org.w3c.dom.Node node)
	{
		try
		{
			DOMSource source = new DOMSource(node);
			Transformer transformer = this.transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			transformer.transform(source, new StreamResult(out));
			return new String(out.toByteArray(), "UTF-8");
		}
		catch (Exception e)
		{
		}
		return "";
	}


	/**
	 * getElementsByTagName searches all descendants, not only direct children; texts go into a
	 * HashSet, so duplicates collapse and order is lost. A path that matches nothing throws
	 * NullPointerException.
	 */
	@Override
	public Collection<String> getValues(String nodePath, String childNodeName)
	{
		synchronized (this.document)
		{
			Element element = (Element) _getNode(nodePath);
			NodeList propertyElements = element.getElementsByTagName(childNodeName);
			Collection<String> returnList = new HashSet<String>();
			for (int i = 0; i < propertyElements.getLength(); i++)
			{
				Element propertyValueElement = (Element) propertyElements.item(i);
				returnList.add(propertyValueElement.getTextContent());
			}
			return returnList;
		}

	}

	/**
	 * Sets each entry, overwriting any existing attribute of the same name; a path that matches
	 * nothing throws NullPointerException.
	 */
	@Override
	public void addAttributes(String nodePath, Map<String, String> atts) throws Exception
	{
		synchronized (this.document)
		{
			Element element = (Element) _getNode(nodePath);
			for (String key : atts.keySet())
			{
				element.setAttribute(key, atts.get(key));
			}
		}
		
	}

	/**
	 * Characters not allowed in XML 1.0 are removed from the value first; a path that matches
	 * nothing throws NullPointerException.
	 */
	@Override
	public void addAttribute(String nodePath, String name, String val) throws Exception
	{
		synchronized (this.document)
		{
			val = XMLUtil.removeInvalidXMLCharacters(val);
			Element element = (Element) _getNode(nodePath);
			element.setAttribute(name, val);
		}
	}

	private void addAttribute(org.w3c.dom.Node node, String name, String val) throws Exception
	{
		synchronized (this.document)
		{
			val = XMLUtil.removeInvalidXMLCharacters(val);
			Element element = (Element) node;
			element.setAttribute(name, val);
		}
	}


	/**
	 * Returns an empty string when either the node or the attribute is missing.
	 */
	@Override
	public String getAttribute(String nodePath, String name)
	{
		synchronized (this.document)
		{

			try
			{
				return _getNode(nodePath).getAttributes().getNamedItem(name).getNodeValue();
			}
			catch (Exception e)
			{
			}

			return "";
		}
	}

	private String getAttribute(org.w3c.dom.Node node, String name)
	{
		synchronized (this.document)
		{
			try
			{
				return node.getAttributes().getNamedItem(name).getNodeValue();
			}
			catch (Exception e)
			{
			}

			return "";
		}
	}


	/**
	 * Returns name/value pairs in NamedNodeMap order; an entry that fails to read is skipped.
	 */
	private Map<String, String> getAttributes(org.w3c.dom.Node node)
	{
		synchronized (this.document)
		{
			Map<String, String> result = new LinkedHashMap<String, String>();
			try
			{
				if (node.hasAttributes())
				{
					NamedNodeMap attributes = node.getAttributes();
					int length = attributes.getLength();
					for (int i = 0; i < length; ++i)
					{
						try
						{
							Attr attribute = (Attr) attributes.item(i);
							result.put(attribute.getNodeName(), attribute.getNodeValue());
						}
						catch (Exception e)
						{
						}
					}
				}
	
			}
			catch (Exception e)
			{
			}
			return result;
		}
	}

	/**
	 * Creates the parent path when it is absent, then appends a child wrapped in CDATA; all
	 * failures are swallowed.
	 */
	@Override
	public void addValue(String nodePath, String childNodeName, String val)
	{
		synchronized (this.document)
		{
			try
			{
				org.w3c.dom.Node node = _getNode(nodePath);
				if (node == null)
				{
					_createPath(nodePath);
					node = _getNode(nodePath);
				}
				addValue(node, childNodeName, val);

			}
			catch (Exception e)
			{

			}
		}
		
	}

	/**
	 * Null or empty values add nothing, but a value that becomes empty only after cleaning still
	 * adds an element with an empty CDATA section.
	 */
	private void addValue(org.w3c.dom.Node node, String childNodeName, String val) throws Exception
	{
		synchronized (this.document)
		{
			if (val == null || val.isEmpty())
			{
				return;
			}
			val = XMLUtil.removeInvalidXMLCharacters(val);
			Collection<String> data = new HashSet<String>();
			data.add(val);
			if (!data.isEmpty())
			{
				
				org.w3c.dom.Element newNode = this.document.createElement(childNodeName);
				node.appendChild(newNode);
				newNode.appendChild(this.document.createCDATASection(val));
			}
		}
		
	}

	/**
	 * Appends one child per entry in iteration order, as text nodes rather than CDATA; returns
	 * true only when data is non-empty, and null data throws.
	 */
	@Override
	public boolean addValues(String parentNodePath, String childNodeName, Collection<String> data) throws Exception
	{
		synchronized (this.document)
		{
			boolean dataAdded = false;
			org.w3c.dom.Node node = _getNode(parentNodePath);
			if (node == null)
			{
				_createPath(parentNodePath);
				node = _getNode(parentNodePath);
			}
			if (!data.isEmpty())
			{
				for (String s : data)
				{
					s = XMLUtil.removeInvalidXMLCharacters(s);
					Element newNode = this.document.createElement(childNodeName);
					node.appendChild(newNode);
					newNode.appendChild(this.document.createTextNode(s));
				}
	
				dataAdded = true;
			}
			return dataAdded;
		}
	}

	/**
	 * The returned flag comes from the last key iterated, so an empty collection there gives false
	 * even if earlier keys added data; an empty map gives false.
	 */
	@Override
	public boolean addValues(String parentNodePath, Map<String, Collection<String>> map) throws Exception
	{
		synchronized (this.document)
		{
			boolean dataAdded = false;
			for (String key : map.keySet())
			{
				dataAdded = addValues(parentNodePath,key, map.get(key));
			}
			return dataAdded;
		}

	}

	@Override
	public void updateValue(String path, String childNode, String value)
	{
		synchronized (this.document)
		{
			updateValue(_getNode(path), childNode, value);
		}

	}

	/**
	 * childNode serves both as an XPath relative to node and, when missing, as the name of the
	 * element to create, so creation only works when it is a plain element name.
	 */
	private void updateValue(org.w3c.dom.Node node, String childNode, String value)
	{
		synchronized (this.document)
		{
			try
			{
				// A null or empty value deletes the first matching child instead of writing an
				// empty one.
				if (value == null || value.isEmpty())
				{
					//remove the old element
					org.w3c.dom.Node nodeToRemove;
					if ((nodeToRemove = _getNode(node, childNode)) != null)
					{
						remove(nodeToRemove);
					}
				}
				else
				{
					value = XMLUtil.removeInvalidXMLCharacters(value);
					if (_getNode(node, childNode) == null)
					{
						createNode(node, childNode);
					}
					org.w3c.dom.Node updateNode = _getNode(node, childNode);
					CDATASection newNodeVal = this.document.createCDATASection(value);
					// Only the first child is replaced: a child holding the text old, updated to
					// new, has that text node swapped for a CDATA section holding new, and any
					// later children stay in place.
					if (updateNode.getFirstChild() == null)
					{
						updateNode.appendChild(newNodeVal);
					}
					else
					{
						updateNode.replaceChild(newNodeVal, updateNode.getFirstChild());
					}
				}
	
			}
			catch (Exception e)
			{
			}
		}

	}

	/**
	 * Deletes every node that matches the normalized path; a node that fails to detach is skipped
	 * and the others are still removed.
	 */
	@Override
	public void remove(String path)
	{
		synchronized (this.document)
		{
			try
			{
				path = getNodePath(path);
				NodeList nodesInside = (((NodeList) this.xPath.evaluate(path, rootElement, XPathConstants.NODESET)));
				for (int i = 0; i < nodesInside.getLength(); i++)
				{
					org.w3c.dom.Node node = nodesInside.item(i);
					try
					{
						node.getParentNode().removeChild(node);
					}
					catch (Exception e)
					{
					}
				}
			}
			catch (Exception e)
			{
			}
		}
		
	}

	private void remove1(org.w3c.dom.Node node)
	{
		synchronized (this.document)
		{
			NodeList children = node.getChildNodes();
			for (int i = 0; i < children.getLength(); i++)
			{
				org.w3c.dom.Node _node = children.item(i);
				if (_node.hasChildNodes())
				{
					this.remove(_node);
					node.removeChild(_node);
				}
				else
				{
					_node.getParentNode().removeChild(_node);
				}
			}
		}
	}

	/**
	 * Detaches node from its parent; a node without a parent is passed over through the caught
	 * exception.
	 */
	private void remove(org.w3c.dom.Node node)
	{
		synchronized (this.document)
		{
			try
			{
				node.getParentNode().removeChild(node);
			}
			catch (Exception e)
			{
			}
		}
	}

	private void rename(org.w3c.dom.Node node, String newName)
	{
		synchronized (this.document)
		{
			this.document.renameNode(node, node.getNamespaceURI(), newName);
		}
	}


	
	private String getPath(org.w3c.dom.Node node)
	{
		synchronized (this.document)
		{
			StringBuilder sb = new StringBuilder();
			while (node != null && !node.getNodeName().equalsIgnoreCase(this.rootElement.getNodeName()))
			{
				sb.insert(0, node.getNodeName()).insert(0, STR_FORWARD_SLASH);
				node = node.getParentNode();
			}
			return sb.toString();
		}
		
	}

	private org.w3c.dom.Node getRoot()
	{
		return rootElement;
	}

	/**
	 * Characters stripped from paths before lookup; slash, square brackets, at sign, equals,
	 * apostrophe and dot are not in the list, so positional steps such as [2] survive.
	 */
	String invalidNodeNamePattern = "\\`|\\~|!|\\#|\\$|%|\\^|&|\\*|\\(|\\)|\\+|\\{|\\}|\\||\\\\|:|;|\"|,|<|>|\\?";
	@Override
	public String removeInvalidChars(String nodePath)
	{
		return nodePath.replaceAll(invalidNodeNamePattern, "");
	}

	/**
	 * Shared by all instances and keyed by expression text, so each distinct path is compiled once
	 * for the class.
	 */
	private static final Map<String, XPathExpression> cachedExpressions = Collections.synchronizedMap(new HashMap<String, XPathExpression>());
	/**
	 * A cached expression is evaluated under its own lock, since different instances can share it.
	 * If compiling or evaluating fails, the path is evaluated uncompiled from the document
	 * element, returning the first match in document order or null.
	 */
	private org.w3c.dom.Node xpathToNode(String xpath, org.w3c.dom.Node fromNode) throws Exception
	{

		synchronized (this.document)
		{
			try
			{
				XPathExpression xPathExpression = getCachedExpression(xpath);
				synchronized (xPathExpression)
				{
					org.w3c.dom.Node node = (org.w3c.dom.Node) xPathExpression.evaluate(fromNode, XPathConstants.NODE);
					return node;
				}
			}
			catch (Exception e)
			{
				NodeList nodes = ((NodeList) this.xPath.evaluate(xpath, document.getDocumentElement(), XPathConstants.NODESET));

				if (nodes.getLength() == 0)
				{
					return null;
				}
				else
				{
					return nodes.item(0);
				}

			}

		}
	}

	/**
	 * Uses the same cache-then-fallback pattern as xpathToNode, but the fallback keeps fromNode as
	 * context and returns the whole list.
	 */
	private NodeList xpathToNodeList(String xpath, org.w3c.dom.Node fromNode) throws Exception
	{
		synchronized (this.document)
		{
			try
			{
				XPathExpression xPathExpression = getCachedExpression(xpath);
				synchronized (xPathExpression)
				{
					NodeList nodeList = (NodeList) xPathExpression.evaluate(fromNode, XPathConstants.NODESET);
					return nodeList;
				}
			}
			catch (Exception e)
			{
				return ((NodeList) this.xPath.evaluate(xpath, fromNode, XPathConstants.NODESET));
			}
		}

	}

	/**
	 * Checking and inserting under the map's lock stops two threads from compiling the same text
	 * twice; a compile error propagates and nothing is cached.
	 */
	private XPathExpression getCachedExpression(String xpath) throws Exception
	{
		synchronized (cachedExpressions)
		{
			XPathExpression xPathExpression = cachedExpressions.get(xpath);
			if (xPathExpression == null)
			{
				xPathExpression = xPath.compile(xpath);
				cachedExpressions.put(xpath, xPathExpression);
			}
			return xPathExpression;
		}
	}
	
	/**
	 * Converts a DOM node into the package's Node with its indexed path, name, text, child-element
	 * map and attributes; null maps to null.
	 */
	private Node xmlNodeToCustom(org.w3c.dom.Node node)
	{
		if (node == null)
		{
			return null;
		}
		else
		{
			//original (full) node path.
			String nodePath = getFullXPath(node);
			String nodeName = node.getNodeName();
			String textContent = "";
			try
			{
				textContent = node.getTextContent();
			}
			catch (Exception e)
			{
			}

			return new Node(nodePath, nodeName, textContent, getProperties(node),
					getAttributes(node));
		}
	}


    /**
     * Builds a positional path below the document element: for c inside the second a under the
     * root it gives "/a[2]/c[1]", and getNodePath later puts the root name back in front.
     */
    private String getFullXPath(org.w3c.dom.Node node)
    {
    	if (node == null)
    	{
    		return null;
    	}
        Stack<org.w3c.dom.Node> nodes = new Stack<org.w3c.dom.Node>();
        StringBuffer buffer = new StringBuffer();

        // Pushes the node and each element ancestor, stopping at the Document, so the top of the
        // stack is the document element.
        while (true)
        {
        	if ((node == null) || (node.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE))
        	{
        		break;
        	}
            else
            {
                nodes.push(node);
                node = node.getParentNode();
            }
        }

        nodes.pop(); // skip the document element

        Object top;
        org.w3c.dom.Node tempNodeArrayElement;

        while (!nodes.isEmpty() && (null != (top = nodes.pop())))
        {
        	tempNodeArrayElement = ((org.w3c.dom.Node)top);
        	
            if (tempNodeArrayElement.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
            {
                buffer.append(STR_FORWARD_SLASH);
                buffer.append(tempNodeArrayElement.getNodeName());

                // one-based position among same-named siblings
                int index = 1;
                // Siblings count when their names match ignoring case, e.g. siblings named a, b, a
                // give the third one [2].
                org.w3c.dom.Node n = tempNodeArrayElement.getPreviousSibling();

                while (n != null)
                {
                    if ((n.getNodeType() == tempNodeArrayElement.getNodeType()) && 
                    		(n.getNodeName().equalsIgnoreCase(tempNodeArrayElement.getNodeName())))
                    {
                        index++;
                    }

                    n = n.getPreviousSibling();
                }
                buffer.append("[" + index + "]");

                tempNodeArrayElement = null;
            }
        }
        String s = buffer.toString();
        return s;
    }

}
