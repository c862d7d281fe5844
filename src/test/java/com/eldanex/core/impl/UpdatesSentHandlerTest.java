package com.eldanex.core.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.FileService;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdatesSentHandlerTest {

	@TempDir
	Path dir;

	TestDevice ann, bob;

	@BeforeEach
	void twoDevices() throws Exception {
		EldanexProperties.loadFromArgs(Map.of("SYSTEMPATH", dir.toString(), "INTERNALIP", "127.0.0.1"));
		DownloadService.setSystemDirectory(dir.toFile());
		DownloadService.setDataDirectory(dir.resolve("data").toFile());
		TransferQueue.clearQueues();
		ann = new TestDevice(dir, "ann@example.com", "ann-pc");
		bob = new TestDevice(dir, "bob@example.com", "bob-pc");
	}

	@Test
	void updatesOfASpaceGiveTheReceivedSpaceWithMembersAndFilesWaiting() throws Exception {
		File notes = Files.writeString(dir.resolve("notes.txt"), "meeting at ten").toFile();
		List<Map<String, String>> files = FileService.getFilesInfo(ann.user, List.of(notes));
		String spaceid = share(files, device(bob), device("cid@example.com", "cid-pc"));

		TransferQueue.sendUpdatesForDevice(ann.service, bob.user, bob.device);
		UpdatesSentHandler.handle(bob.service, ann.lastSent(IMessage.MSG_UPDATES_SENT));

		Map<String, String> space = bob.service.getSpaceService().getSpaceById(spaceid);
		assertEquals("Plans", space.get(ISpace.SUBJECT));
		assertEquals(ann.user, space.get(ISpace.OWNER));
		assertEquals(Byte.toString(ISpace.SPACE_TYPE_CONVERSATION), space.get(ISpace.TYPE));
		Set<String> members = new TreeSet<String>();
		for (Object m : bob.service.getSpaceService().getMembers(spaceid))
			members.add(((Map<?, ?>) m).get(IUser.USERID) + "#" + ((Map<?, ?>) m).get(IUser.DEVICEID));
		assertEquals(Set.of("ann@example.com#ann-pc", "cid@example.com#cid-pc"), members);
		String fileid = files.get(0).get(IFile.FILEID);
		assertEquals("notes.txt", bob.service.getFilesService().getFile(spaceid, fileid).get(IFile.FILENAME));
		assertTrue(bob.service.getFilesService().isPendingReceive(spaceid, fileid));
		assertTrue(bob.service.getFilesService().hasNextPendingReceive(ann.user, ann.device));
	}

	@Test
	void aReceivedSpaceCountsUnreadUntilRead() throws Exception {
		String spaceid = share(new LinkedList<Map<String, String>>(), device(bob));
		TransferQueue.sendUpdatesForDevice(ann.service, bob.user, bob.device);
		UpdatesSentHandler.handle(bob.service, ann.lastSent(IMessage.MSG_UPDATES_SENT));
		List<Byte> received = List.of(ISpace.SPACE_TYPE_CONVERSATION);
		assertEquals(1, bob.service.getSpaceService().getUnreadCount(received));

		bob.service.getSpaceService().setRead(spaceid, true);
		assertEquals(0, bob.service.getSpaceService().getUnreadCount(received));
	}

	@Test
	void aSpaceWithNothingToReceiveIsAnsweredAsCompleted() throws Exception {
		String spaceid = share(new LinkedList<Map<String, String>>(), device(bob));
		assertFalse(ann.service.getSpaceService().isSpaceSent(spaceid, bob.user, bob.device));

		TransferQueue.sendUpdatesForDevice(ann.service, bob.user, bob.device);
		UpdatesSentHandler.handle(bob.service, ann.lastSent(IMessage.MSG_UPDATES_SENT));
		new ProtocolHandler(ann.service).handleCompletedMsgs(bob.lastSent(IMessage.MSG_COMPLETEDMSGS));

		assertTrue(ann.service.getSpaceService().isSpaceSent(spaceid, bob.user, bob.device));
	}

	@Test
	void aShareFromItsOwnerIsReceivedUnderTheMembersOwnDownloadFolder(@TempDir Path annDisk) throws Exception {
		String spaceid = UUID.randomUUID().toString();
		Path shareA = Files.createDirectory(annDisk.resolve("shareA"));
		File plan = Files.writeString(shareA.resolve("plan.txt"), "draft").toFile();
		ann.service.getSpaceService().addSpace(null, spaceid, ann.user, "Team docs", "", List.of(device(bob)),
				FileService.getFilesInfo(ann.user, List.of(plan)),
				new HashMap<String, String>(Map.of(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER, shareA.toString())),
				ISpace.SPACE_TYPE_SHARE, System.currentTimeMillis(), false, false);

		TransferQueue.sendUpdatesForDevice(ann.service, bob.user, bob.device);
		UpdatesSentHandler.handle(bob.service, ann.lastSent(IMessage.MSG_UPDATES_SENT));

		Path folder = bob.service.getDownloadService().getDownloadSpaceFolder(ann.user, "Team docs", spaceid).toPath();
		assertTrue(folder.startsWith(bob.service.getDownloadService().getDownloadDir().toPath()), folder.toString());
		assertEquals(folder.toString(), bob.service.getSpaceService().getSpaceOption(spaceid, ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER));
		assertEquals(shareA.toFile(), ann.service.getDownloadService().getDownloadSpaceFolder(ann.user, "Team docs", spaceid));
	}

	@SafeVarargs
	private final String share(List<Map<String, String>> files, Map<String, String>... members) throws Exception {
		String spaceid = UUID.randomUUID().toString();
		ann.service.getSpaceService().addSpace(null, spaceid, ann.user, "Plans", "", List.of(members), files,
				new HashMap<String, String>(), ISpace.SPACE_TYPE_CONVERSATION, System.currentTimeMillis(), false, false);
		return spaceid;
	}

	static Map<String, String> device(TestDevice d) {
		return device(d.user, d.device);
	}

	static Map<String, String> device(String user, String device) {
		Map<String, String> m = new HashMap<String, String>();
		m.put(IUser.USERID, user);
		m.put(IUser.DEVICEID, device);
		return m;
	}
}
