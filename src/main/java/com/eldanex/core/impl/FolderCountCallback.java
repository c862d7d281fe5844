/*
 * Sums per-folder statistics reported during a folder-tree walk into three caller-owned AtomicLong
 * counters. Each FolderInfo message adds one folder, its file count and its total size.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.ICallback;
import com.eldanex.base.util.FolderInfo;

import java.util.concurrent.atomic.AtomicLong;

/* accumulates folder count, file count and total size while a folder tree is walked */
final class FolderCountCallback
implements ICallback
{
	private FileCountUpdater outer;

	private AtomicLong folderCount;
	private AtomicLong fileCount;
	private AtomicLong totalSize;
	
	FolderCountCallback(AtomicLong folderCount, AtomicLong fileCount, AtomicLong totalSize) { this.folderCount=folderCount; this.fileCount=fileCount; this.totalSize=totalSize; }

	private void accumulate(FolderInfo info)
	{
		try {
		// The folder is counted before the fields are read. A null message therefore still adds a
		// folder before the swallowed exception.
		folderCount.incrementAndGet();
		fileCount.addAndGet(info.filecount);
		totalSize.addAndGet(info.totalsize);
		} catch(Exception ex) {}
	}
	
	@Override
	public final void handleEvent(Object source, Object message) { accumulate((FolderInfo)message); }
}
