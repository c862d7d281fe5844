package com.eldanex.drive.common.protocols;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.drive.common.service.DriveTestSession;
import com.eldanex.drive.common.service.IPermissions;
import com.eldanex.drive.common.service.IShare;
import com.eldanex.drive.common.service.IShareService;
import com.eldanex.drive.common.service.PermissionBean;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ShareProtocolTest
{
	@Test
	void aFilesRequestOfAGuestIsAnsweredWithTheFilesOfTheSharesFolder() throws Exception
	{
		IShareService shares = DriveTestSession.get();
		Map<String, String> share = DriveTestSession.addShare(
				Collections.singletonMap(IShare.SHARE_OPTION_ALLOW_GUEST, "true"), "b.txt", "a.txt");
		String spaceid = share.get(ISpace.SPACEID);
		String folderid = UUID.nameUUIDFromBytes(shares.getBaseFolder(spaceid).getAbsolutePath().getBytes()).toString();

		String request = MSG_SHARE_FILES_GET.createRequest(spaceid, folderid, 1, false,
				IShare.FILE_VIEW_SORT_BY_NAME, "guest@example.com", "q1");
		ShareProtocol.getInstance(shares).handleMessage("guest@example.com", "web", IMessage.MSG_SHARE_FILES_REQUEST,
				content(request));

		List<Object> result = MSG_SHARE_FILES_GET.processResponse(content(reply(IMessage.MSG_SHARE_FILES_REPLY)));
		List<String> names = new ArrayList<String>();
		for (Map<String, String> file : (List<Map<String, String>>) result.get(0)) {
			names.add(new File(file.get(IFile.URI)).getName());
		}
		assertEquals(List.of("a.txt", "b.txt"), names);
		assertEquals(2, ((Map<String, Integer>) result.get(1)).get("filecount"));
	}

	@Test
	void anAuditEntryAddedByAGuestIsFoundByItsUri() throws Exception
	{
		IShareService shares = DriveTestSession.get();
		String spaceid = DriveTestSession.addShare(Collections.singletonMap(IShare.SHARE_OPTION_ALLOW_GUEST, "true"))
				.get(ISpace.SPACEID);
		String uri = new File(shares.getBaseFolder(spaceid), "it's.txt").getAbsolutePath();
		ShareProtocol protocol = ShareProtocol.getInstance(shares);
		protocol.handleMessage("guest@example.com", "web", IMessage.MSG_SHARE_AUDIT_ADDFILE_REQUEST, content(
				MSG_SHARE_AUDIT_ADD.createRequest("guest@example.com", "test", "127.0.0.1", spaceid, uri, "SHARE_ACTION_VIEW", true)));
		protocol.handleMessage("guest@example.com", "web", IMessage.MSG_SHARE_AUDIT_ADDFILE_REQUEST, content(
				MSG_SHARE_AUDIT_ADD.createRequest("guest@example.com", "test", "127.0.0.1", spaceid, uri + ".bak", "SHARE_ACTION_ADD", false)));

		protocol.handleMessage("guest@example.com", "web", IMessage.MSG_SHARE_AUDIT_REQUEST,
				content(MSG_SHARE_AUDITS_GET.createRequest(spaceid, uri, null, 1, "guest@example.com", "q2")));

		List<Map<String, String>> audits = MSG_SHARE_AUDITS_GET.processResponse(content(reply(IMessage.MSG_SHARE_AUDIT_REPLY)));
		assertEquals(1, audits.size());
		assertEquals(uri, audits.get(0).get(IFile.URI));
		assertEquals("SHARE_ACTION_VIEW", audits.get(0).get("ACTION"));
		assertEquals("Guest", audits.get(0).get(IUser.USERID));
	}

	@Test
	void aDeletedSubFolderLeavesTheFolderListingButTheSharesFolderIsNeverDeleted() throws Exception
	{
		IShareService shares = DriveTestSession.get();
		String spaceid = DriveTestSession.addShare(Collections.singletonMap(IShare.SHARE_OPTION_ALLOW_GUEST, "true"))
				.get(ISpace.SPACEID);
		File base = shares.getBaseFolder(spaceid);
		new File(base, "old/inner").mkdirs();
		new File(base, "kept").mkdir();
		shares.sync(spaceid);
		String baseid = UUID.nameUUIDFromBytes(base.getAbsolutePath().getBytes()).toString();
		String oldid = UUID.nameUUIDFromBytes(new File(base, "old").getAbsolutePath().getBytes()).toString();
		ShareProtocol protocol = ShareProtocol.getInstance(shares);

		protocol.handleMessage("guest@example.com", "web", IMessage.MSG_SHARE_DELETEFOLDER,
				content(MSG_SHARE_FOLDER_DELETE.createRequest(spaceid, oldid, "127.0.0.1", "guest@example.com")));
		protocol.handleMessage("guest@example.com", "web", IMessage.MSG_SHARE_DELETEFOLDER,
				content(MSG_SHARE_FOLDER_DELETE.createRequest(spaceid, baseid, "127.0.0.1", "guest@example.com")));
		protocol.handleMessage("guest@example.com", "web", IMessage.MSG_SHARE_FOLDERS_REQUEST, content(
				MSG_SHARE_FOLDERS_GET.createRequest(spaceid, baseid, IShare.FILE_VIEW_SORT_BY_NAME, "guest@example.com", "q3")));

		List<String> names = new ArrayList<String>();
		for (Map<String, String> folder : MSG_SHARE_NEW_FOLDER_ADD.processResponse(content(reply(IMessage.MSG_SHARE_FOLDERS_REPLY)))) {
			names.add(folder.get("NAME"));
		}
		assertEquals(List.of("kept"), names);
		assertFalse(new File(base, "old").exists());
		assertTrue(base.isDirectory());
	}

	@Test
	void changingAUsersRoleForASpaceKeepsTheRoleHeHasForAFolder() throws Exception
	{
		String spaceid = DriveTestSession.addShare(Collections.singletonMap(IShare.SHARE_OPTION_ALLOW_GUEST, "true"))
				.get(ISpace.SPACEID);
		ShareProtocol protocol = ShareProtocol.getInstance(DriveTestSession.get());
		protocol.handleMessage("guest@example.com", "web", IMessage.MSG_SHARE_DRIVE_PERMISSIONS_ADD_REQUEST, content(
				MSG_SHARE_DRIVE_PERMISSIONS_ADD.createRequest(spaceid, "ann@example.com", IPermissions.Roles.EDITOR, "guest@example.com")));
		protocol.handleMessage("guest@example.com", "web", IMessage.MSG_SHARE_DRIVE_PERMISSIONS_SET_REQUEST, content(
				MSG_SHARE_DRIVE_PERMISSIONS_SET.createRequest("ann@example.com", spaceid, "f1", IPermissions.Roles.GUEST, "guest@example.com")));
		protocol.handleMessage("guest@example.com", "web", IMessage.MSG_SHARE_DRIVE_PERMISSIONS_SET_REQUEST, content(
				MSG_SHARE_DRIVE_PERMISSIONS_SET.createRequest("ann@example.com", spaceid, null, IPermissions.Roles.MANAGER, "guest@example.com")));
		protocol.handleMessage("guest@example.com", "web", IMessage.MSG_SHARE_DRIVE_PERMISSIONS_GET_REQUEST, content(
				MSG_SHARE_DRIVE_PERMISSIONS_GET.createRequest(spaceid, null, "guest@example.com", "q4")));

		Set<String> roles = new HashSet<String>();
		for (PermissionBean permission : MSG_SHARE_DRIVE_PERMISSIONS_GET.processResponse(
				content(reply(IMessage.MSG_SHARE_DRIVE_PERMISSIONS_GET_REPLY)))) {
			roles.add(permission.getRoleName());
		}
		assertEquals(Set.of("MANAGER", "GUEST"), roles);
	}

	@Test
	void onlyTheOwnerChangesTheSharesPassword() throws Exception
	{
		IShareService shares = DriveTestSession.get();
		String spaceid = DriveTestSession.addShare(Collections.singletonMap(IShare.SHARE_OPTION_ALLOW_GUEST, "true"))
				.get(ISpace.SPACEID);
		ShareProtocol protocol = ShareProtocol.getInstance(shares);
		String owner = shares.getCoreService().getUserService().getSelfID();
		protocol.handleMessage(owner, "pc", IMessage.MSG_SPACE_OPTIONS_UPDATE_REQUEST, content(MSG_SHARE_OPTION_ADD.createRequest(
				spaceid, Collections.singletonMap("SHARE_OPTION_PASSWORD", "owners"), owner)));
		protocol.handleMessage("guest@example.com", "web", IMessage.MSG_SPACE_OPTIONS_UPDATE_REQUEST, content(MSG_SHARE_OPTION_ADD.createRequest(
				spaceid, Collections.singletonMap("SHARE_OPTION_PASSWORD", "guests"), "guest@example.com")));

		assertEquals("owners", shares.getOptions(spaceid).get("SHARE_OPTION_PASSWORD"));
	}

	private static XMLObject content(String body) throws Exception
	{
		return new XMLObject("<root><content>" + body + "</content></root>");
	}

	/**
	 * The body of the last reply sent on topic.
	 */
	private static String reply(String topic)
	{
		String body = null;
		for (Object[] call : DriveTestSession.calls) {
			if (call[0].equals("sendMessage") && call[3].equals(topic)) {
				body = (String) call[4];
			}
		}
		return body;
	}

	@Test
	void closeUnregistersEveryTopicThatGetInstanceRegistered() throws Exception
	{
		ShareProtocol protocol = ShareProtocol.getInstance(DriveTestSession.get());
		assertTrue(ShareProtocol.isInited());
		Set<Object> registered = new HashSet<Object>();
		for (Object[] call : DriveTestSession.calls) {
			if (call[0].equals("setProtocolHandler") && call[2] == protocol) {
				registered.add(call[1]);
			}
		}
		assertEquals(29, registered.size());
		assertTrue(registered.contains(IMessage.MSG_SHARE_FILES_REQUEST));

		protocol.close();
		Set<Object> unregistered = new HashSet<Object>();
		for (Object[] call : DriveTestSession.calls) {
			if (call[0].equals("setProtocolHandler") && call[2] == null) {
				unregistered.add(call[1]);
			}
		}
		assertEquals(registered, unregistered);
	}
}
