/*
 * Lets a remote client browse the local file system of the handling machine, one directory level
 * at a time. createRequest sends a queue and, optionally, a path. processRequest answers on that
 * queue with the XML that createResponse builds, and processResponse turns each file element back
 * into a map. With no path, the reply lists the file system roots. With a path, it lists only the
 * subdirectories directly under it, which is enough for picking a folder.
 */
package com.eldanex.drive.common.protocols;

import com.eldanex.base.service.LogService;
import com.eldanex.base.xml.Node;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class MSG_SHARE_MESSAGE_DISK_FILES_GET {

	/**
	 * Without a uri the response lists the file system roots.
	 */
	public static String createRequest(String queue, String uri) {

		StringBuilder sb = new StringBuilder();

		sb.append(XMLUtil.xmlTag(IMessage.QUEUE, queue));
		if (uri != null)
			sb.append(XMLUtil.xmlTag(IFile.URI, uri));

		return sb.toString();

	}

	public static void processRequest(String fromUserid, String fromDeviceId,
			XMLObject mesg, IService service) {

		String queue = mesg.getNodeText("/content/" + com.eldanex.base.service.IMessage.QUEUE);

		try {

			String response = MSG_SHARE_MESSAGE_DISK_FILES_GET.createResponse(
					fromUserid, fromDeviceId, mesg, service);
			service.getMessageService().sendMessage(fromUserid, fromDeviceId,
					IMessage.MSG_SHARE_MESSAGE_DISK_FILES_GET_REPLY,
					response, queue);

		} catch (Exception e) {

			LogService.log(
					"expn. during process(), msg:" + e.getMessage(),
					Level.SEVERE);

			e.printStackTrace();

		}

	}

	public static String createResponse(String fromUserid, String fromDeviceId,
			XMLObject mesg, IService service) {

		String uri = null;
		
		try {
			
			// If reading the URI throws, uri stays null and the roots are listed instead.
			uri = mesg.getNodeText("/content/" + IFile.URI);
			
		} catch (Exception e) {
			
			//ignore
			
		}

		StringBuilder sb = new StringBuilder();

		sb.append(XMLUtil.xmlStartTag("files"));
		try {

			// An empty URI is treated the same as a missing one.
			if ((uri == null) || (uri.isEmpty())) {

				// default request at root level
					
				File[] drives = File.listRoots();
				if ((drives != null)) { 
					
					for (File file : drives) {

						// Roots that report a total space of zero are skipped.
						if (file.getTotalSpace() > 0) {
							
							sb.append(XMLUtil.xmlStartTag("file"));
							
							sb.append(getXMLForFile(file));
							
							sb.append(XMLUtil.xmlEndTag("file"));
							
						}

					}
					
				}
				
			} else {

				// go one more level down
				File f = new File(uri);
				// A path that is not a directory, or one whose listing returns null, yields an
				// empty files element rather than an error.
				if (f.isDirectory()) {

					// directory
					File[] files = f.listFiles();
					if (files != null) {

						for (File file : files) {

							// Plain files are left out, so the reply holds only directories.
							if (file.isDirectory()) {
							
								sb.append(XMLUtil.xmlStartTag("file"));
								
								sb.append(getXMLForFile(file));
								
								sb.append(XMLUtil.xmlEndTag("file"));
								
							}
							
						}

					} 
				} 
				
			}

		} catch (Exception e) {
			
			e.printStackTrace();
			
		}
		
		sb.append(XMLUtil.xmlEndTag("files"));

		return sb.toString();
	}

	private static String getXMLForFile(File file){
		
		StringBuilder sb = new StringBuilder();
		
		String name = file.getName();
		// A root's getName is empty, for example for "/", so the absolute path is used as its
		// display name.
		if((name != null) && (!name.isEmpty()))
			sb.append(XMLUtil.xmlTag(IFile.FILENAME, name));
		else
			sb.append(XMLUtil.xmlTag(IFile.FILENAME, file.getAbsolutePath()));
		
		sb.append(XMLUtil.xmlTag(IFile.URI, file.getAbsolutePath()));
		sb.append(XMLUtil.xmlTag(IFile.SIZE, String.valueOf(file.length())));
		if(file.isFile())
			sb.append(XMLUtil.xmlTag("FILETYPE", IFile.FILE));
		else
			sb.append(XMLUtil.xmlTag("FILETYPE", "DIRECTORY"));
		
		// A plain file or an unreadable directory gives a null listing, which is counted as zero
		// children.
		File[] files = file.listFiles();
		int file_count = 0;
		if(files != null)
			file_count = files.length;
		
		sb.append(XMLUtil.xmlTag(IFile.FILESCOUNT, String.valueOf(file_count)));
		// TOTALFILESSIZE holds the total space of the file's partition, not the sum of the file
		// sizes, and TOTALFREESPACE holds that partition's free space.
		sb.append(XMLUtil.xmlTag(IFile.TOTALFILESSIZE, String.valueOf(file.getTotalSpace())));
		sb.append(XMLUtil.xmlTag("TOTALFREESPACE", String.valueOf(file.getFreeSpace())));
		
		return sb.toString();
		
	}
	
	public static List<Map<String, String>> processResponse(XMLObject mesg) {

		List<Map<String, String>> files = new ArrayList<Map<String, String>>();

		try {
			
			// parse file
			List<Node> file_nodes = mesg.getNodes("/content/files/file");
			for (Node file_node : file_nodes) {
				
				try {
					
					// Each file element becomes one map, and one that fails is logged and skipped
					// while the rest are still returned.
					files.add(file_node.getProperties());
					
				} catch (Exception e) {
					
					LogService.log("expn. while adding space to map during processResponse(), msg:" + e.getMessage(), 
							Level.SEVERE);
					e.printStackTrace();
				}
			}

			
		} catch (Exception e) {
			LogService.log("expn. during processResponse(), msg:" + e.getMessage(), 
					Level.SEVERE);
			e.printStackTrace();
		}

		return files;

	}

}
