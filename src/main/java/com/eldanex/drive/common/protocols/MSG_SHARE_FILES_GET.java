/*
 * Requests one page of a folder's file listing in a space. createRequest writes the folder as the
 * parent id, along with the page number, a sort order (a default name when none is given) and a
 * mobile flag. createResponse reads these back and hands the listing work to Util.getFilesAsXML.
 * processRequest sends that XML to the request's queue. processResponse splits the reply into a
 * list of per-file property maps and a file-count map.
 */
package com.eldanex.drive.common.protocols;

import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.xml.Node;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MSG_SHARE_FILES_GET {

	public static String createRequest(final String spaceid,
			final String folderid, long page_no, boolean isMobile, String sortType,
			final String loggedInUserId, String queue) {

		StringBuilder sb = new StringBuilder();
		sb.append(XMLUtil.xmlTag(IUser.USERID,loggedInUserId));
		sb.append(XMLUtil.xmlTag(IMessage.QUEUE, queue));
		sb.append(XMLUtil.xmlTag(ISpace.SPACEID, spaceid));
		sb.append(XMLUtil.xmlTag(com.eldanex.base.service.IFile.PARENTURIID, folderid));
		sb.append(XMLUtil.xmlTag("pageno", page_no + ""));
		if (sortType != null) {
			sb.append(XMLUtil.xmlTag("FILES_VIEW_SORT_BY", sortType));
		} else {
			sb.append(XMLUtil.xmlTag("FILES_VIEW_SORT_BY", "FILE_VIEW_SORT_BY_DEFAULT"));
		}
		if(isMobile) {
			sb.append(XMLUtil.xmlTag("ISMOBILE", Boolean.TRUE.toString()));
		} else {
			sb.append(XMLUtil.xmlTag("ISMOBILE", Boolean.FALSE.toString()));
		}
		return sb.toString();
	}


	public static void processRequest(String fromUserid, String fromDeviceId,
			XMLObject mesg, IService service) {
		String tempQueue;
		try {
			tempQueue = mesg.getNodeText("/content/"+ com.eldanex.base.service.IMessage.QUEUE );
			String response = createResponse(fromUserid, fromDeviceId, mesg, service);
			
			service.getMessageService().sendMessage(fromUserid,fromDeviceId
					, IMessage.MSG_SHARE_FILES_REPLY,response,tempQueue);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String createResponse(String fromUserid, String fromDeviceId,
			XMLObject mesg, IService service) {
		StringBuilder sb = new StringBuilder();

		String spaceid = mesg.getNodeText("/content/"+ ISpace.SPACEID );
		String folderid = mesg.getNodeText("/content/" +com.eldanex.base.service.IFile.PARENTURIID);
		// parseBoolean gives false for anything but true (case ignored), including a missing
		// value.
		boolean isMobile = Boolean.parseBoolean(mesg.getNodeText("/content/ISMOBILE"));
		String pageNo  = mesg.getNodeText("/content/pageno" );
		// The default survives only if reading the sort tag throws; a read that returns null or an
		// empty string replaces it.
		String sortType = "FILE_VIEW_SORT_BY_DEFAULT";
		try {
			sortType = mesg.getNodeText("/content/FILES_VIEW_SORT_BY" );
		} catch (Exception e) {}
		
		// Long.parseLong throws on a missing or non-numeric page number, which ends in
		// processRequest's catch with no reply sent.
		Long pageNumber = Long.parseLong( pageNo);
		
		sb.append(Util.getFilesAsXML(spaceid, folderid, pageNumber, isMobile, sortType,
				service));
		
		return sb.toString();
	}

	public static List<Object> processResponse(XMLObject mesg) {
		List<Object> filesObject = new ArrayList<Object>();
		List<Map<String, String>> results = new LinkedList<Map<String, String>>();
		Map<String,Integer> fileCount = new HashMap<String,Integer>();
		List<Node> nodeFiles = mesg.getNodes("/content/files/file");
		try {
		   // The count is optional: when it is absent or not a number, the map stays empty instead
		   // of holding 0.
		   fileCount.put("filecount", Integer.parseInt(mesg.getNodeText("/content/filecount")));
		} catch (Exception e) {}
		for(Node fileNode: nodeFiles){
		    try{
			  // Each file's properties are read through the node's own path, and a file that fails
			  // to read is dropped silently.
			  Map<String, String> properties =mesg.getProperties(fileNode.getPath());
			  results.add(properties);
		    }catch(Exception e){}
		}
		
		// Callers depend on position here: index 0 holds the file list and index 1 holds the count
		// map.
		filesObject.add(results);
		filesObject.add(fileCount);
		return filesObject;
		
		
	}

}
