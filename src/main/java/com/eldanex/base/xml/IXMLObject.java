package com.eldanex.base.xml;

import java.io.File;
import java.io.OutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * An XML document addressed by paths below its root (XMLObjectImpl); XMLObject forwards to the
 * implementation chosen by IMPL.
 */
public interface IXMLObject
{
	public enum IMPL
	{
		JAVA,
		CUSTOM
	}

	public enum PROPS
	{
		IMPL
	}

	public void load(String xml) throws Exception;

	public Node getNode(String path);

	public Node getNode(String parentPath, String subPath);

	public String getNodeText(String path);

	public String getNodeText(Node node, String subPath);

	public List<Node> getNodes(String nodePath);

	public List<Node> getNodes(String parentPath, String subPath);

	public Map<String, String> getProperties(String path);

	public Node createPath(String path) throws Exception;

	public Node createNode(String parentPath, String nodeName) throws Exception;

	public void save(File targetFile);

	public void save(OutputStream os) throws Exception;

	public String toString(String path);

	public Collection<String> getValues(String nodePath, String childNodeName);

	public void addAttributes(String nodePath, Map<String, String> atts) throws Exception;

	public void addAttribute(String nodePath, String name, String val) throws Exception;

	public String getAttribute(String nodePath, String name);

	public void addValue(String nodePath, String childNodeName, String val);

	public boolean addValues(String parentNodePath, String childNodeName, Collection<String> data) throws Exception;

	public boolean addValues(String parentNodePath, Map<String, Collection<String>> map) throws Exception;

	public void updateValue(String path, String childNode, String value);

	public void remove(String path);

	public String removeInvalidChars(String nodePath);
}
