package com.eldanex.persistence.sql.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.providers.h2.H2Provider;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SQLServiceTest
{
	@TempDir
	static Path dir;

	static SQLService sql;

	static final String ALICE = "alice@example.com", BOB = "bob@example.com", CAROL = "carol@example.com";

	@BeforeAll
	static void open() throws Exception
	{
		EldanexProperties.loadFromArgs(Map.of("SYSTEMPATH", dir.toString()));
		DownloadService.setSystemDirectory(dir.toFile());
		sql = new SQLService(new H2Provider());
		sql.init(ALICE, "unused");
	}

	@AfterAll
	static void close()
	{
		sql.close();
	}

	static String space(byte type, String subject)
	{
		String id = UUID.randomUUID().toString();
		assertTrue(sql.getSpacesService().addSpace(null, id, ALICE, subject, "", type, System.currentTimeMillis()));
		sql.getMembersService().addMember(id, BOB, "bob-pc");
		sql.getMembersService().addMember(id, CAROL, "carol-pc");
		return id;
	}

	@Test
	void spaceIsFoundQueuedForEachMemberDeviceAndDeletedWithItsRows() throws Exception
	{
		String id = space(ISpace.SPACE_TYPE_SENT, "Holiday photos");
		sql.getSpacesService().updateSpaceOption(id, "COLOR", "blue");
		String file = UUID.randomUUID().toString();
		long now = System.currentTimeMillis();
		assertTrue(sql.getFilesService().addFile(id, file, "beach.jpg", 42, "/photos/beach.jpg", now, now, ALICE,
				"alice-pc", IFile.FILE_STATUS_PENDING_SEND));

		assertEquals("Holiday photos", sql.getSpacesService().getSpaceById(id).get(ISpace.SUBJECT));
		assertEquals("blue", sql.getSpacesService().getSpaceOption(id, "COLOR"));
		List<Map<String, String>> page = sql.getSpacesService().getSpacesPagedResult("holiday",
				Set.of(ISpace.SPACE_TYPE_SENT), null, new HashMap<>(), ISpace.MODIFIED, false, 10, false).next();
		assertEquals(id, page.get(0).get(ISpace.SPACEID));
		for (String[] member : new String[][] { { BOB, "bob-pc" }, { CAROL, "carol-pc" } })
		{
			List<Map<String, String>> unsent = sql.getFilesService().getUnsentFiles(id, member[0], member[1], 10);
			assertEquals(1, unsent.size());
			assertEquals(file, unsent.get(0).get(IFile.FILEID));
			assertEquals(member[1], unsent.get(0).get(IUser.DEVICEID));
		}

		sql.getSpacesService().deleteSpace(id);
		assertTrue(sql.getSpacesService().getSpaceById(id).isEmpty());
		assertTrue(sql.getSpacesService().getSpaceOptions(id).isEmpty());
		assertTrue(sql.getMembersService().getMembers(id).isEmpty());
		assertTrue(sql.getFilesService().getUnsentFiles(id, BOB, "bob-pc", 10).isEmpty());
		assertTrue(SQLUtil.getTablesWithPrefix(SQLUtil.tableNameAndIDToString(ISQL.TABLE_SPACE_FILES, id), sql.dbService).isEmpty());
	}

	@Test
	void defaultMembershipsMoveToTheDeviceAlsoWhenOneSpaceHasItAlready()
	{
		String dave = "dave@example.com", a = space(ISpace.SPACE_TYPE_SENT, "A"), b = space(ISpace.SPACE_TYPE_SENT, "B");
		sql.getMembersService().addMember(a, dave, "default");
		sql.getMembersService().addMember(a, dave, "dave-pc");
		sql.getMembersService().addMember(b, dave, "default");

		sql.getMembersService().replaceDefaultDeviceWithDeviceID(dave, "dave-pc");

		List<String> devices = new ArrayList<>();
		for (Map<String, String> m : sql.getMembersService().getMembers(b))
			if (dave.equals(m.get(IUser.USERID)))
				devices.add(m.get(IUser.DEVICEID));
		assertEquals(List.of("dave-pc"), devices);
		assertTrue(sql.getMembersService().isMember(a, dave, "dave-pc"));
	}

	@Test
	void spaceIsFoundByItsMessageFolderAlone() throws Exception
	{
		String id = space(ISpace.SPACE_TYPE_SENT, "Filed report");
		sql.getSpacesService().updateSpaceOption(id, IEldanex.OPT_MESSAGEFOLDER, "archive");
		List<Map<String, String>> page = sql.getSpacesService().getSpacesPagedResult(null, Set.of(), Set.of("archive"),
				new HashMap<>(), ISpace.MODIFIED, false, 10, false).next();
		assertEquals(id, page.get(0).get(ISpace.SPACEID));
	}

	@Test
	void syncFoldersOfASpaceAreCleared()
	{
		String id = space(ISpace.SPACE_TYPE_SYNC, "Documents");
		sql.getFilesService().addFolder(id, UUID.randomUUID().toString(), "/docs/letters", 3, 300,
				System.currentTimeMillis(), (byte) 0);
		assertEquals(1, sql.getFilesService().getFolders(id).getTotal());
		sql.getFilesService().deleteFolders(id);
		assertEquals(0, sql.getFilesService().getFolders(id).getTotal());
	}

	@Test
	void preferenceIsReadBackAndDeviceIdChangesOnlyWhenForced() throws Exception
	{
		sql.getPreferencesService().setPref("THEME", "dark");
		assertEquals("dark", sql.getPreferencesService().getPref("THEME", null));
		sql.getPreferencesService().setPref(IUser.DEVICEID, "pc-1");
		sql.getPreferencesService().setPref(IUser.DEVICEID, "pc-2");
		assertEquals("pc-1", sql.getPreferencesService().getPref(IUser.DEVICEID, null));
		sql.getPreferencesService().setPref(IUser.DEVICEID + "_FORCE", "pc-2");
		assertEquals("pc-2", sql.getPreferencesService().getPref(IUser.DEVICEID, null));
	}

	@Test
	void transferLogEntryIsCounted()
	{
		String id = space(ISpace.SPACE_TYPE_SENT, "Report");
		sql.getXferLogService().addXferLog(id, UUID.randomUUID().toString(), IFile.FILE_STATUS_SENT, ALICE, "alice-pc",
				"127.0.0.1", BOB, "bob-pc", "127.0.0.1", new Date(), 42, 10, "report.pdf", "/report.pdf", "", 40);
		assertEquals(1, sql.getXferLogService().getXfersLogsCount(id, IFile.FILE_STATUS_SENT));
		assertEquals(1, sql.getXferLogService().getXfersLogsCount(id, BOB, "bob-pc", IFile.FILE_STATUS_SENT));
		assertEquals(0, sql.getXferLogService().getXfersLogsCount(id, IFile.FILE_STATUS_RECEIVED));
	}

	@Test
	void transferErrorIsKeptOncePerRouteUntilDeleted() throws Exception
	{
		String id = UUID.randomUUID().toString(), file = UUID.randomUUID().toString();
		sql.getErrorsService().add(id, file, ALICE, "alice-pc", BOB, "bob-pc", "E1", "disk full", 1);
		sql.getErrorsService().add(id, file, ALICE, "alice-pc", BOB, "bob-pc", "E1", "disk still full", 2);
		List<Map<String, String>> rows = sql.getErrorsService().get(ISpace.SPACEID, id).next();
		assertEquals(1, rows.size());
		assertEquals("disk still full", rows.get(0).get("DETAILS"));
		sql.getErrorsService().delete(id, file, "alice-pc", "bob-pc");
		assertEquals(0, sql.getErrorsService().get(ISpace.SPACEID, id).getTotal());
	}

	@Test
	void chatMessageStaysPendingForEachMemberDeviceUntilMarkedSent() throws Exception
	{
		String id = space(ISpace.SPACE_TYPE_CONVERSATION, "Chat");
		long mesgid = System.nanoTime();
		sql.getMessageService().addMessage(id, mesgid, ALICE, "alice-pc", "hello", (byte) 1, (byte) 0,
				System.currentTimeMillis());

		assertEquals("hello", sql.getMessageService().getMessage(id, mesgid).get(IMessage.DESCRIPTION));
		assertEquals(1, sql.getMessageService().getUnsentMessages(BOB, "bob-pc", 10).size());
		sql.getMessageService().setMessageSent(id, mesgid, BOB, "bob-pc");
		assertTrue(sql.getMessageService().isMessageSent(id, mesgid, BOB, "bob-pc"));
		assertFalse(sql.getMessageService().isMessageSent(id, mesgid));
		assertEquals(1, sql.getMessageService().getUnsentMessages(CAROL, "carol-pc", 10).size());
		sql.getMessageService().setMessageSent(id, mesgid, CAROL, "carol-pc");
		assertTrue(sql.getMessageService().isMessageSent(id, mesgid));
	}

	@Test
	void twoMessagesForANewSpaceStoredAtOnceAreBothKept() throws Exception
	{
		// the two meet in the new space's table setup only now and then, so fifty new spaces
		for (int n = 0; n < 50; n++)
		{
			String id = UUID.randomUUID().toString();
			CyclicBarrier start = new CyclicBarrier(2);
			Callable<Map<String, String>> add = () -> {
				long mesgid = Thread.currentThread().getId();
				start.await();
				return sql.getMessageService().addMessage(id, mesgid, BOB, "bob-pc", "hi", (byte) 0, (byte) 0, mesgid);
			};
			ExecutorService pool = Executors.newFixedThreadPool(2);
			List<Future<Map<String, String>>> both = pool.invokeAll(List.of(add, add));
			pool.shutdown();
			for (Future<Map<String, String>> stored : both)
				assertEquals("hi", stored.get().get(IMessage.DESCRIPTION));
		}
	}
}
