/*
 * Converts between a string map and flat key/value text.
 */
package com.eldanex.base.util;

import java.util.Map;
import java.util.TreeMap;

public class Collections {

	/**
	 * Writes key=value followed by a comma for each entry in the map's iteration order. Null or
	 * empty values become empty, e.g. a=1,b=,
	 */
	public static  String mapToString(Map<String,String> p) {
		
    	StringBuilder   s=new StringBuilder ();
    	for (String key:p.keySet()) {
    		s.append(key);
    		
    		String val=p.get(key);
    		if (val==null || val.length()<=0)
    			val="";

    		s.append("=");
    		s.append(val);    	    		
    		s.append(",");
    	}
    	
    	return s.toString();
	}
	
	
	 /**
	  * Strips braces, splits on the sep regex, then splits each part on sep2. Parts without a
	  * value are dropped. A TreeMap sorts the keys and keeps the last duplicate.
	  */
	 public static Map<String,String> paramsToMap(String message,String sep,String sep2) {
		 	
		 	try {
		 		message=message.replaceAll("\\{|\\}","");
		 	}catch(Throwable e) {}	    	
	    	Map<String,String> m = new TreeMap();
	    	for(String p:message.split(sep))  {
	    		  try {
	    		if (p.length()>0) {
	    			
		    		String[] keyv=p.trim().split(sep2);
		    		m.put(keyv[0].trim(), keyv[1].trim());

	    		}
	    		 }catch(Exception e) {}
	    	}
	    	
	    	return m;
	    }
}
