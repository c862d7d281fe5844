/*
 * Asks the server to create a new share drive. The client sends a subject and option tags, and the
 * server puts eight known options, the subject and the description into a new share with a random
 * UUID and no members. No reply is sent back.
 */
package com.eldanex.drive.common.protocols;

import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IService;
import com.eldanex.drive.common.service.IShare;
import com.eldanex.drive.common.service.IShareService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MSG_SHARE_DRIVE_ADD {

	public static String createRequest(String subject,Map<String,String> options, String loggedInUserId) {
		StringBuilder sb=new StringBuilder();

		sb.append(XMLUtil.xmlTag(IUser.USERID, loggedInUserId));
		sb.append(XMLUtil.xmlTag(ISpace.SUBJECT, subject));
		// Each option key becomes a tag name, so the description and the share options reach the
		// receiver only as entries of this map.
		for(String key:options.keySet()) {
			sb.append(XMLUtil.xmlTag(key, options.get(key)));
		}
		return sb.toString();
    }

    public static void processRequest(String fromUserid, String fromDeviceId, XMLObject mesg,IService service,IShareService shareService) {
		Map<String, String> space=new HashMap<String, String>();
	         mesg.getNodeText("/content/"+IMessage.QUEUE);
	         String subject=mesg.getNodeText("/content/"+ISpace.SUBJECT);
	         String srcFolder=null;
	         // The folder option is read inside its own try, so a failure there leaves it null
	         // while the remaining tags are still read.
	         try{srcFolder=mesg.getNodeText("/content/"+IShare.SHARE_OPTION_FOLDER); }catch(Exception e) {}
	         String description=mesg.getNodeText("/content/"+ISpace.DESCRIPTION);
	         String option_add_file=mesg.getNodeText("/content/SHARE_OPTION_ALLOW_ADDFILE");
	         String option_add_folder=mesg.getNodeText("/content/SHARE_OPTION_ALLOW_ADDFOLDER");
	         String option_delete_file=mesg.getNodeText("/content/SHARE_OPTION_ALLOW_DELETEFILE");
	         String option_delete_folder=mesg.getNodeText("/content/SHARE_OPTION_ALLOW_DELETEFOLDER");
	         String option_file_size_limit=mesg.getNodeText("/content/SHARE_OPTION_FILESIZELIMIT");
	         String option_share_password=mesg.getNodeText("/content/SHARE_OPTION_PASSWORD");
	         String option_share_view_type=mesg.getNodeText("/content/SHARE_OPTION_ALLOW_VIEWTYPE");
	         try {
	            // Only these eight keys are copied, so any other option tag in the request is
	            // ignored.
	            Map<String,String> options=new HashMap<String, String>();
	            options.put(IShare.SHARE_OPTION_FOLDER, srcFolder);
	            options.put("SHARE_OPTION_ALLOW_ADDFILE", option_add_file);
	            options.put("SHARE_OPTION_ALLOW_DELETEFILE", option_delete_file);
	            options.put("SHARE_OPTION_ALLOW_ADDFOLDER", option_add_folder);
	            options.put("SHARE_OPTION_ALLOW_DELETEFOLDER", option_delete_folder);
	            options.put("SHARE_OPTION_FILESIZELIMIT", option_file_size_limit);
	            options.put("SHARE_OPTION_PASSWORD", option_share_password);
	            options.put("SHARE_OPTION_ALLOW_VIEWTYPE", option_share_view_type);
	            List<Map<String, String>> members=new ArrayList<Map<String, String>>();
	            // The owner is the service's own ID from getSelfID, not fromUserid, and the share
	            // starts with an empty members list; exceptions are printed and the request is
	            // dropped.
	            space=shareService.addShare(UUID.randomUUID().toString(),
	                         service.getUserService().getSelfID(),subject,description,members,options,true);
	         }catch(Exception e) {
	            e.printStackTrace();
                 }
	}
    
}
