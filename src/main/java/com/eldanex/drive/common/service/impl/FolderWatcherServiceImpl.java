package com.eldanex.drive.common.service.impl;

import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.LogService;
import com.eldanex.drive.common.service.IPreferences;
import com.eldanex.drive.common.service.IShareService;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * Real-time sync: watches the folder of each share of this user, and every folder under it,
 * with a WatchService. A change syncs the share and is kept for getFileEvents.
 */
public class FolderWatcherServiceImpl {

	private final IShareService shareService;
	private final WatchService watcher;
	private final Map<WatchKey, String> keySpaces = new ConcurrentHashMap<WatchKey, String>();
	private Map<String, Map<String, HashSet<File>>> fileEvents = new HashMap<String, Map<String, HashSet<File>>>();
	private Thread watchThread;

	protected FolderWatcherServiceImpl(IShareService shareService) throws Exception {
		this.shareService = shareService;
		this.watcher = FileSystems.getDefault().newWatchService();
	}

	/**
	 * Watches the folders of the shares that this user has now; folders already watched stay as
	 * they are.
	 */
	public synchronized void sync() {
		String self = shareService.getCoreService().getUserService().getSelfID();
		for (Map<String, String> share : shareService.getShares(self)) {
			String spaceid = share.get(ISpace.SPACEID);
			try {
				File folder = shareService.getBaseFolder(spaceid);
				if (folder.isDirectory())
					register(spaceid, folder.toPath());
			} catch (Exception e) {
				LogService.log("expn. watching share " + spaceid + ", msg:" + e.getMessage(), Level.WARNING);
			}
		}
		if (watchThread == null) {
			watchThread = new Thread(this::watch, "B.DRIVE.WATCH");
			watchThread.setDaemon(true);
			watchThread.start();
		}
	}

	private void register(final String spaceid, Path folder) throws IOException {
		Files.walkFileTree(folder, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
				keySpaces.put(dir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE,
						StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE), spaceid);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	private void watch() {
		try {
			while (true) {
				WatchKey key = watcher.take();
				String spaceid = keySpaces.get(key);
				Path dir = (Path) key.watchable();
				for (WatchEvent<?> event : key.pollEvents()) {
					if (spaceid == null || event.kind() == StandardWatchEventKinds.OVERFLOW)
						continue;
					File file = dir.resolve((Path) event.context()).toFile();
					try {
						if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE && file.isDirectory())
							register(spaceid, file.toPath());
					} catch (IOException e) {
					}
					addFileEvent(spaceid, getEventName(event.kind()), file);
				}
				if (!key.reset())
					keySpaces.remove(key);
				if (spaceid != null) {
					try {
						shareService.sync(spaceid);
					} catch (Exception e) {
						LogService.log("expn. real time sync of " + spaceid + ", msg:" + e.getMessage(), Level.WARNING);
					}
				}
			}
		} catch (ClosedWatchServiceException | InterruptedException e) {
		}
	}

	private static String getEventName(WatchEvent.Kind<?> kind) {
		if (kind == StandardWatchEventKinds.ENTRY_CREATE)
			return IPreferences.NOTIFY_ADD_FILE;
		if (kind == StandardWatchEventKinds.ENTRY_DELETE)
			return IPreferences.NOTIFY_DELETE_FILE;
		return IPreferences.NOTIFY_MODIFIY_FILE;
	}

	private synchronized void addFileEvent(String spaceid, String event, File file) {
		fileEvents.computeIfAbsent(spaceid, k -> new HashMap<String, HashSet<File>>())
				.computeIfAbsent(event, k -> new HashSet<File>()).add(file);
	}

	/**
	 * The events since the last call: share id, then event (the IPreferences NOTIFY_ names),
	 * then the files.
	 */
	public synchronized Map<String, Map<String, HashSet<File>>> getFileEvents() {
		Map<String, Map<String, HashSet<File>>> events = fileEvents;
		fileEvents = new HashMap<String, Map<String, HashSet<File>>>();
		return events;
	}

	public void close() throws IOException {
		watcher.close();
	}
}
