/*
 * Loads key/value settings from a .properties or XML file and keeps one instance per file name in
 * a static map. Loading tries the path on the file system first, then the same name as a resource
 * of the caller's class loader, and ends with an empty set if both fail. After loading, each
 * factory calls initUserHome, so a user.home entry in the file is replaced. getInstance and
 * getInstanceFromXML share the cache, so the format used the first time a name is requested is
 * kept for that name.
 */
package com.eldanex.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.filechooser.FileSystemView;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PropertyManager
{	
	private Properties properties;
	private String propertyFileName= null;
	private Class callerClass;
	/**
	 * Keyed by the file name exactly as passed, so "a.properties" and "./a.properties" load and
	 * cache separate instances.
	 */
	private static Map<String,PropertyManager> instances = new HashMap<String,PropertyManager>();
	private String homeDir = System.getProperty("user.home");
	
    /**
     * Unlike the public factories it is not synchronized and has no caller class, so the classpath
     * fallback fails and only the file system can supply values; main is its only caller.
     */
    private static PropertyManager getDefaultInstance(String propFile){
		PropertyManager instance = instances.get(propFile);
		if(instance == null){
			instance = new PropertyManager(propFile);
			instance.initUserHome();
			instances.put(propFile, instance);
		}
    	return instance;
    }
	
	public static synchronized PropertyManager getInstance(String propFileName, Class caller) {
		PropertyManager instance = instances.get(propFileName);
		if(instance == null){
			instance = new PropertyManager(propFileName, caller,false);
			instance.initUserHome();
			instances.put(propFileName, instance);
		}
		return instance;
	}
	
	public static synchronized PropertyManager getInstanceFromXML(String propFileName, Class caller) {
		PropertyManager instance = instances.get(propFileName);
		if(instance == null){
			instance = new PropertyManager(propFileName, caller,true);
			instance.initUserHome();
			instances.put(propFileName, instance);
		}
		return instance;
	}
	
	private void initUserHome(){
		String home = System.getProperty("user.home");
		// An empty home is replaced by the canonical working directory; if that fails too the
		// stored value is just "/". A trailing slash is added so "/home/u" becomes "/home/u/" for
		// direct concatenation.
		if(home.length()<=0){
			File file = new File(".");
			try {
				home = file.getCanonicalPath();
			} catch (IOException e) {
			}
		}
		set("user.home",home+ "/" );
	}
	
	public String getUserHome(){
		return get("user.home");
	}
	
	/**
	 * Joins the values without separators, so the ID only works as an opaque string for
	 * comparison.
	 */
	public static String getUniqueHostID(){
		return System.getProperty("user.name") + System.getProperty("os.name") + System.getProperty("os.version") + System.getProperty("os.arch") + System.getProperty("java.version");
	}
	
	public String getUserHomeRoot(){
		FileSystemView fsv = FileSystemView.getFileSystemView();
		return fsv.getHomeDirectory().getAbsolutePath();
	}

	private PropertyManager(String propFileName, Class caller,boolean isXML){
		this.propertyFileName = propFileName;
		callerClass = caller;
		if(isXML){
			loadFromXmlFile();
		}else{
			loadPropertiesFile();
		}
	}
	
	private PropertyManager(String propFileName){
		this.propertyFileName = propFileName;
		loadPropertiesFile();
	}
	
	
	private void loadFromXmlFile()
	{
		// First try the file system, then the caller's class path
		File propFile = new File(propertyFileName);
		try
		{
			properties = new Properties();
			// Properties is recreated in the catch before the classpath attempt, so entries from a
			// partly parsed file are dropped rather than merged.
			FileInputStream fis = new FileInputStream(propFile);
			// A parse error ends the read here and moves on to the classpath fallback.
			try {
				parseXmlProperties(fis);
			} finally {
				fis.close();
			}
		}
		catch (Exception exc)
		{
			try{
				properties = new Properties();
				InputStream is = callerClass.getClassLoader().getResourceAsStream(propertyFileName);      	 
				try {
					parseXmlProperties(is);
				} finally {
					is.close();
				}
			}catch (Exception e){
				// A missing resource makes is null, and the resulting failure lands here, leaving
				// an empty set rather than an error for the caller.
				properties = new Properties();
			}
		}
	}
	
	private void parseXmlProperties(InputStream is){
		try {
	         NodeList children = XMLUtil.loadXMLDocument(is).getDocumentElement().getChildNodes();

	         // Each element child holds one property as name/value attributes
	         for (int i=0; i<children.getLength(); i++)
	         {
	             Node node = children.item(i);
	             // Text and comment nodes between elements are skipped; the root element's name is
	             // not checked, so <p name="log.dir" value="/var/log"/> under any root yields
	             // log.dir=/var/log, and an absent attribute gives an empty string.
	             if (node.getNodeType() != Node.ELEMENT_NODE)
                {
	              continue;
                }
	             Element propNode = (Element)node;
	             properties.put(propNode.getAttribute("name"), propNode.getAttribute("value"));
	         }
	      }
	      catch (Exception t) {
	    	  // Rethrowing unchecked lets the caller's catch see the failure and move on to the
	    	  // next source.
	    	  throw new RuntimeException(t);
	      }
		
	}
	
	
	private void loadPropertiesFile()
	{
		// First try the file system, then the caller's class path
		File propFile = new File(propertyFileName);
		try
		{
			properties = new Properties();
			FileInputStream fis = new FileInputStream(propFile);
			try {
				properties.load(fis);
			} finally {
				fis.close();
			}
		}
		catch (Exception exc)
		{
			try{
				// Properties is not recreated here, so entries read before a failed file-system
				// load stay and classpath entries are added on top; a missing resource gives a
				// null stream and an empty set.
				InputStream is = callerClass.getClassLoader().getResourceAsStream(propertyFileName);      	 
				properties.load(is);
				is.close();
			}catch (Exception e){
				properties = new Properties();
			}
		}
	}
	
	/**
	 * Returns a property value from the property file.
	 * @param prop String
	 * @return String
	 */
	public String get(String prop){
		return properties.getProperty(prop);
	}
	
	/**
	 * Sets a property value; a null value removes the property.
	 * @param prop
	 * @param val
	 */
	public void set(String prop,String val){
		if(val == null)
			properties.remove(prop);
		else
			properties.setProperty(prop,val);
	}
	
	/**
	 * Returns the live view of the backing Properties, so later set calls show up in it.
	 */
	public Set getKeys(){
		return properties.keySet();
	}
	
	public Collection getValues(){
		return properties.values();
	}
	
	public void printAll(){
		System.out.println("Printing props for:"+propertyFileName+":"+properties);
	}
	
	public static void main(String[] args) {
		// set only changes memory; nothing is written back to the file.
		PropertyManager pm = PropertyManager.getDefaultInstance("common.properties");
		pm.set("proxy.password", "Value");
		System.out.println("Props:"+pm.properties);
	}
}
