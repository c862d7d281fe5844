/*
 * Carries an audit log query for a space between client and server. The client builds the request
 * fragment; the server picks a query, steps to the requested page and replies with an audits list
 * on the sender's queue. The client then turns that list back into maps. Only the space ID and
 * page number are required, and a file URI or an action narrows the query.
 */
package com.eldanex.drive.common.protocols;

import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.xml.Node;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IService;
import com.eldanex.drive.common.audit.IShareAuditLogService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MSG_SHARE_AUDITS_GET {

    /**
     * URI and ACTION are written only when non-null, and the receiver treats an empty value the
     * same as an absent one.
     */
    public static String createRequest(String spaceid,String fileUri,String shareAction,long page_no,String loggedInUserId, String queue) {
		StringBuilder sb=new StringBuilder();

		sb.append(XMLUtil.xmlTag(IUser.USERID, loggedInUserId));
		sb.append(XMLUtil.xmlTag(IMessage.QUEUE, queue));
		sb.append(XMLUtil.xmlTag(ISpace.SPACEID ,spaceid));
		sb.append(XMLUtil.xmlTag("pageno", page_no+""));
		if(fileUri!=null) {
		 sb.append(XMLUtil.xmlTag(IFile.URI ,fileUri));
		}
		if(shareAction!=null) {
		sb.append(XMLUtil.xmlTag("ACTION" ,shareAction));
		}
		
		return sb.toString();
    }
    
    public static void processRequest(String fromUserid, String fromDeviceId, XMLObject mesg,IService service, IShareAuditLogService auditLogService) {
    	try {
		// The request's queue name is echoed back so the reply reaches the queue the client
		// listens on; any failure is printed and then no reply is sent.
		String temp_queue=mesg.getNodeText("/content/"+IMessage.QUEUE);
		String response=MSG_SHARE_AUDITS_GET.createResponse(fromUserid, fromDeviceId, mesg,service, auditLogService);
		service.getMessageService().sendMessage(fromUserid,fromDeviceId, IMessage.MSG_SHARE_AUDIT_REPLY,response,temp_queue);
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    public static String createResponse(String fromUserid, String fromDeviceId, XMLObject mesg, IService service, IShareAuditLogService auditLogService) {
	    StringBuilder sb=new StringBuilder();
	    
	    List<Map<String, String> > audit_result=new ArrayList<Map<String, String>>();
	    
	    String spaceid=mesg.getNodeText("/content/"+ISpace.SPACEID);
	    String page_no=mesg.getNodeText("/content/pageno");
	    // This parse sits outside the try, so a missing or non-numeric page number throws
	    // NumberFormatException out of this method.
	    long pg_no=Long.parseLong(page_no);
	    
	    try {
	        String fileuri=mesg.getNodeText("/content/"+IFile.URI);
	        String shareAction=mesg.getNodeText("/content/ACTION");
	        IPagedResult audit_pr=null;
	        // A non-empty URI takes precedence over ACTION, and with neither present the query
	        // covers the whole space.
	        if(fileuri!=null&&!fileuri.isEmpty()) {
		      try {
		          audit_pr=auditLogService.getAuditLogs(spaceid,fileuri,10L);
		      }catch(Exception e) {
		    	  throw new RuntimeException(e);
		      }
	        }
	        else if(shareAction!=null&&!shareAction.isEmpty()){
	      	  try {
		            audit_pr=auditLogService.getAuditLogsByAction(spaceid,shareAction, 10L);
		         }catch(Exception e) {
		       	  throw new RuntimeException(e);
		      }
	        }
	        else {
		      try {
		          audit_pr=auditLogService.getAuditLogs(spaceid,10L);
		      }catch(Exception e) {
		    	  throw new RuntimeException(e);
		      }
	        }
	        if(audit_pr!=null) {
	        	try {
	        // walk the pages up to the requested one and keep only that page
	        for(long i=(long)1;i<=pg_no;i++) {
	        	try {
		          List<Map<String, String>> page=audit_pr.next();
		          // For example, pg_no 3 calls next three times and keeps only the third page. A
		          // pg_no of 0 or less runs no iteration, so the reply holds an empty audits
		          // element. An exception on one page is swallowed and the loop goes on.
		          if(i==pg_no) {
		          	
		          	audit_result.addAll(page);
		          	
		          }
		          
	        	}catch(Exception e) {
	        		
	        	}
	        }
	        	}catch(Exception e) {
	        		
	        	}
	        }
        } catch(Exception ee) {
        	throw new RuntimeException(ee);
        }
    	sb.append("<audits>");
    	for(Map<String, String> audit : audit_result) {
    		try {
    		 sb.append("<audit>");
    		 // Each map entry becomes a child tag named by its key.
    		 for(String key : audit.keySet()) {
    			 sb.append(XMLUtil.xmlTag(key, audit.get(key)));
    		 }
    		 sb.append("</audit>");
    		}catch(Exception e) {
    			e.printStackTrace();
    		}
    	}
		sb.append("</audits>");
		
		return sb.toString();
    }
    
    /**
     * Reads each audit element and takes its child tags as a property map, reversing the loop in
     * createResponse.
     */
    public static List<Map<String, String> > processResponse(XMLObject mesg) {
        List<Map<String, String> > results=new ArrayList<Map<String, String>>();
        List<Node> audits=mesg.getNodes("/content/audits/audit");
        for(Node audit : audits) {
        	results.add(audit.getProperties());
        }
        return results;
    }

}
