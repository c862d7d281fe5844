/*
 * Records a single share audit entry. The client encodes who acted on which file in which space,
 * and the server writes that to the audit log service without sending a reply.
 */
package com.eldanex.drive.common.protocols;

import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IService;
import com.eldanex.drive.common.audit.IShareAuditLogService;

public class MSG_SHARE_AUDIT_ADD {

       public static String createRequest(String loggedInUserId,String userAgent,String ipAddress,String spaceid,String fileUri,String shareAction,boolean isGuest) {
		StringBuilder sb=new StringBuilder();

		sb.append(XMLUtil.xmlTag(IUser.USERID, loggedInUserId));
		sb.append(XMLUtil.xmlTag("USERAGENT", userAgent));
		sb.append(XMLUtil.xmlTag(INetwork.IP, ipAddress));
		sb.append(XMLUtil.xmlTag(ISpace.SPACEID ,spaceid));
		sb.append(XMLUtil.xmlTag(IFile.URI ,fileUri));
		sb.append(XMLUtil.xmlTag("ACTION" ,shareAction));
		// ISGUEST is always written as true or false, so requests built here never leave it
		// absent.
		if(isGuest) {
			sb.append(XMLUtil.xmlTag("ISGUEST" ,Boolean.TRUE.toString()));
		} else {
			sb.append(XMLUtil.xmlTag("ISGUEST" ,Boolean.FALSE.toString()));
		}
		
		return sb.toString();
       }
       
       public static void processRequest(String fromUserid, String fromDeviceId, XMLObject mesg,IService service, IShareAuditLogService auditLogService) {
    	   String spaceid=mesg.getNodeText("/content/"+ISpace.SPACEID);
    	   String userid=fromUserid;
    	   String shareAction=mesg.getNodeText("/content/ACTION");
    	   String fileUri=mesg.getNodeText("/content/"+IFile.URI);
    	   // Boolean.valueOf gives false for null or any text other than true (case ignored), so a
    	   // missing flag records the sender's user ID.
    	   String isGuest=mesg.getNodeText("/content/ISGUEST");
    	   String ipAddress=mesg.getNodeText("/content/"+INetwork.IP);
    	   // Entries without a file URI are dropped. Guest entries are stored under the literal
    	   // name Guest, the timestamp is the server's receive time, and USERAGENT is never read.
    	   if(fileUri!=null&&!fileUri.isEmpty()) {
           if(Boolean.valueOf(isGuest)) {
        	   auditLogService.addAuditLog(spaceid,"Guest",ipAddress,System.currentTimeMillis(),shareAction,fileUri);
           }
           else {
        	   auditLogService.addAuditLog(spaceid,userid,ipAddress,System.currentTimeMillis(),shareAction,fileUri);
           }
    	   }
       }
       
}
