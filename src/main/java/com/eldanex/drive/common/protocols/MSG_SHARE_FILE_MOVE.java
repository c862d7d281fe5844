package com.eldanex.drive.common.protocols;

import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IService;
import com.eldanex.drive.common.service.IShare;
import com.eldanex.drive.common.service.IShareService;

import java.io.File;
import java.nio.file.Files;

public class MSG_SHARE_FILE_MOVE {

	public static String createRequest(final String spaceid, final String fileid, final String folderid,
			final String loggedInUserId) {
		StringBuilder sb = new StringBuilder();
		sb.append(XMLUtil.xmlTag(IUser.USERID, loggedInUserId));
		sb.append(XMLUtil.xmlTag(ISpace.SPACEID, spaceid));
		sb.append(XMLUtil.xmlTag(IFile.FILEID, fileid));
		sb.append(XMLUtil.xmlTag(IFile.FOLDERID, folderid));
		return sb.toString();
	}

	/**
	 * Moves the file into the folder FOLDERID of the same share and syncs the share.
	 */
	public static void processRequest(String fromUserid, String fromDeviceId, XMLObject mesg,
			IService service, IShareService shareService) {
		String spaceid = mesg.getNodeText("/content/" + ISpace.SPACEID);
		String fileid = mesg.getNodeText("/content/" + IFile.FILEID);
		String folderid = mesg.getNodeText("/content/" + IFile.FOLDERID);
		try {
			File file = new File(service.getFilesService().getFile(spaceid, fileid).get(IFile.URI));
			File folder = new File(service.getFilesService().getFolder(spaceid, folderid).get(IFile.URI));
			Files.move(file.toPath(), new File(folder, file.getName()).toPath());
			service.getFilesService().deleteFile(spaceid, fileid);
			shareService.sync(spaceid);
			shareService.getUsageService().addUsage(IShare.USAGE.DRIVE_FILES_MOVED_COUNT.name(), 1);
		} catch (Exception e) {
		}
	}

}
