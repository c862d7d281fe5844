/*
 * Records named usage metrics in a database-backed UsageTable and reports them in one XML message.
 * A number can be stored as given, added to the stored value, or averaged with it. Any other
 * object is always stored as its toString text. getUsageXML reads every stored row and places it
 * after the user and device ids, and submit posts that XML through the message service. Errors
 * while setting, adding, averaging or submitting are caught and discarded, so callers get no
 * signal when a write fails.
 */
package com.eldanex.usage.client.impl;

import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.service.IUser;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IService;
import com.eldanex.usage.client.IUsage;
import com.eldanex.usage.client.IUsageService;

import java.util.Iterator;
import java.util.Map;

public class BaseUsageService implements IUsageService {

	 /**
	  * Created in the constructor; creating it also runs the create-if-not-exists statement for
	  * the table.
	  */
	 private UsageTable usageTable;
	 private IService service;
	 public BaseUsageService(IService service, IDatabaseService database){
		 this.usageTable = new UsageTable(database);
		 this.service = service;
	 }
	 
	@Override
	public void setUsage(String listenerName, Object listenerObj){
	    	try {
	            	// Both branches store toString text. A null listenerObj throws inside the try,
	            	// so nothing is stored.
	            	if (listenerObj instanceof Number){
	            		Number numb = Number.class.cast(listenerObj);
	            		usageTable.put(listenerName, numb.toString());
	            		
	            	}else{
	            		usageTable.put(listenerName, listenerObj.toString());
	            	}
	    	} catch (Exception e) {
	    		
	    	}    	
	    }

	@Override
    public void addUsage(String listenerName, Object listenerObj){
    	try {
            	if (listenerObj instanceof Number){
            		Number numb = Number.class.cast(listenerObj);
            		Number existingValue = null;
            		try {
            			// A missing row makes get2 return null, and parseDouble then throws, as it
            			// does for stored text that is not numeric. Either way existingValue stays
            			// null and the sum starts from 0.
            			existingValue = Double.parseDouble(usageTable.get2(listenerName));
            		} catch(Exception e){}
					if (existingValue == null) {
						existingValue = 0d;
					}					
					// Example: stored "2.5" plus 3 gives 5.5, written as "5.5". Integer input
					// becomes a double, so adding 1 and then 2 stores "3.0".
					numb = new Double(existingValue.doubleValue() + numb.doubleValue());
					usageTable.put(listenerName, numb.toString());
            		
            	}else{
            		usageTable.put(listenerName, listenerObj.toString());
            	}
    	} catch (Exception e) {
    		
    	}    	
    }
    
	@Override
    public void averageUsage(String listenerName, Object listenerObj){
    	try {
            	if (listenerObj instanceof Number){
            		Number numb = Number.class.cast(listenerObj);
            		Number existingValue = null;
            		try {
            			existingValue = Double.parseDouble(usageTable.get2(listenerName));
            		} catch(Exception e){
            			// ignore
            		}
					if (existingValue == null) {
						existingValue = 0d;
					}
					
					// A stored value of zero or less counts as no prior value, so the new number
					// replaces it. This is a running pairwise average, not a mean of all samples:
					// 4, then 8, then 2 store 4.0, 6.0 and 4.0.
					if (existingValue.doubleValue() > 0){
						numb = new Double((existingValue.doubleValue() + numb.doubleValue()) / 2.0d);
					} else {
					    numb = new Double(numb.doubleValue());
					}
					usageTable.put(listenerName, numb.toString());
            		
            	}else{
            		usageTable.put(listenerName, listenerObj.toString());
            	}
	    	} catch (Exception e) {
	    		
	    	}    	
	    }

	
	@Override
    public String getUsageXML(){
        StringBuilder usageBuilder = new StringBuilder();
        
        // No try surrounds this method, so failures here reach the caller; submit is the one shown
        // caller that catches them.
        usageBuilder.append(XMLUtil.xmlTag(IUser.USERID, this.service.getUserService().getSelfID()));
        usageBuilder.append(XMLUtil.xmlTag(IUser.DEVICEID, this.service.getNetworkService().getSelfDeviceID()));
        
        usageBuilder.append(XMLUtil.xmlStartTag("usage"));
        

   	 // Rows come from a HashMap, so the order of the usage tags is unspecified.
   	 Map usageMap = usageTable.getAll();
	  	   Iterator usageKeyIterator = usageMap.keySet().iterator();
         while(usageKeyIterator.hasNext()){
         		 String usageObjectName = (String)usageKeyIterator.next();
       	       	 String usageObjectValue = (String)usageMap.get(usageObjectName);
        	   		// Each metric name becomes its own tag name wrapped around its value.
        	   		usageBuilder.append(XMLUtil.xmlTag(usageObjectName, usageObjectValue));
         }
                
        usageBuilder.append(XMLUtil.xmlEndTag("usage"));
        
        return usageBuilder.toString();
    }
    
	 @Override
    public void submit(){
    	try{
    		// The XML is rebuilt from the table on each call, and the stored values are not
    		// cleared afterwards.
    		this.service.getMessageService().postXMLMessage(IUsage.WEBACTION_UPDATEUSAGE, getUsageXML());
    	}catch(Exception e){
    		
    	}
    	
    }
    
    
   
}
