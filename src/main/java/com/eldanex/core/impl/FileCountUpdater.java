/*
 * Recomputes per-space statistics whenever an event delivers a space id. handleEvent passes the id
 * to scheduleUpdate, which queues a SpaceUpdateTask on a single-thread executor unless that id is
 * already pending. The task runs updateFileCounts. That method stores the persisted file count,
 * the received and sent transfer-log counts, and the pending send and receive totals as space
 * options. It then walks the space's download folder with FolderCountCallback to store the
 * folder's byte size. pendingSpaces is shared between the calling thread and the worker, and
 * shutdown empties it and stops the executor.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.EventService;
import com.eldanex.base.service.FileService;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.LogService;
import com.eldanex.core.service.IService;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

final class FileCountUpdater
implements ICallback
{
	IService service;
	
    private ExecutorService executor;

	FileCountUpdater(IService service) { 
		this.service = service;
		// With one worker thread, updates for different spaces never overlap, so their option
		// writes run one after another.
		executor = Executors.newFixedThreadPool(1); // all jobs run sequentially
    		
	}
	
	public final void shutdown()
	{
		try{ pendingSpaces.clear(); } catch(Exception ex) { }
		try{ executor.shutdownNow(); } catch(Exception ex) { }
	}
	

	/* pending file counts are maintained to make sure we don't repeat the same update for a same space. */	
	List<String> pendingSpaces = Collections.synchronizedList(new LinkedList<String>());

	
	
	/* update the file count in a space by counting the received and sent logged xfers and files in the files table for a space */	
	private void updateFileCounts(String spaceId)
	{
		String oldthread = Thread.currentThread().getName();
		// The worker thread carries the space id in its name while the update runs, and the old
		// name is restored at the end.
		Thread.currentThread().setName("B.UPDATEFILECOUNT:"+spaceId);

		long _t1 = System.currentTimeMillis();

		int _c=0;

		IService svc = service;
		/* update counts for statuses */
		
		try {
			// Each count sits in its own try, so one failing query does not stop the others from
			// being stored. If this one fails, _c stays 0, which only affects the slow-run
			// warning.
			_c = svc.getPersistenceService().getFilesService().getFilesCount(spaceId);
			svc.getSpaceService().updateSpaceOption(spaceId, IFile.FILESCOUNT, Integer.toString(_c)); 
		}
		catch (Exception ex) { }

		try {
			int _r_c = svc.getPersistenceService().getXferLogService().getXfersLogsCount(spaceId, IFile.FILE_STATUS_RECEIVED);
			svc.getSpaceService().updateSpaceOption(spaceId, IFile.COUNTRECEIVED,Integer.toString(_r_c));
		}
		catch (Exception ex) {  }
		try {
			int _s_c = svc.getPersistenceService().getXferLogService().getXfersLogsCount(spaceId, IFile.FILE_STATUS_SENT);
			svc.getSpaceService().updateSpaceOption(spaceId, IFile.COUNTSENT,Integer.toString(_s_c));
		}
		catch (Exception ex) { }

		try {
			// The total comes from the status query's result. If the query fails, the option is
			// set to an empty string instead of keeping an old number.
			int _ps_c = svc.getFilesService().getFilesByStatus(null, true, spaceId, IFile.FILE_STATUS_PENDING_SEND,200L).getTotal();
			svc.getSpaceService().updateSpaceOption(spaceId,IFile.COUNTPENDINGSEND,Integer.toString(_ps_c)); 
		}
		catch (Exception ex) { svc.getSpaceService().updateSpaceOption(spaceId,IFile.COUNTPENDINGSEND,"");  }

				try {
			int _prec_c = svc.getFilesService().getFilesByStatus(null, true, spaceId, IFile.FILE_STATUS_PENDING_RECEIVE,200L).getTotal();
			svc.getSpaceService().updateSpaceOption(spaceId,IFile.COUNTPENDINGRECEIVE,Integer.toString(_prec_c)); 
		}
		catch (Exception ex) { svc.getSpaceService().updateSpaceOption(spaceId,IFile.COUNTPENDINGRECEIVE,"");  }
		
		/* get the size of the directory and update if different from previously found */
		long _t2 = System.currentTimeMillis();

		/* update the files size in space options */					
		try {

			Map<String,String> spaceInfo = svc.getSpaceService().getSpaceById(spaceId);
			
			String subject = (String)spaceInfo.get(ISpace.SUBJECT);
			String spaceUser = (String)spaceInfo.get(ISpace.OWNER); 
			
			File spaceFolder = svc.getDownloadService().getDownloadSpaceFolder(spaceUser, subject, spaceId);

			long _t3 = System.currentTimeMillis();

			
			AtomicLong totalSize=new AtomicLong(0);
			AtomicLong folderCount=new AtomicLong(0);
			AtomicLong fileCount=new AtomicLong(0L);
			
			try {
				// Walk errors are swallowed, so the counters keep whatever was summed before the
				// failure, possibly zero.
				FileService.walkFolderTree(spaceFolder, new FolderCountCallback(folderCount, fileCount, totalSize), null);
			}
			catch(Exception ex) { }
			
			long tc = -1; 
			// A missing or unparseable option leaves tc at -1, which can never equal a walked
			// count. For example, stored "12" and 12 walked files give tc=1, and the size check is
			// skipped.
			try { tc = Long.parseLong(svc.getSpaceService().getSpaceOption(spaceId, IFile.FILESCOUNT)); } catch(Exception ex) { }
			if(tc == fileCount.get() ) { tc = 1;} else { tc=-1; }

			// This runs only when the counts differ. For example, stored "5000" and 5000 walked
			// bytes still give tc=1, so no event is sent.
			if(tc<0) {  
				try { tc = Long.parseLong(svc.getSpaceService().getSpaceOption(spaceId, IFile.FILESSIZE)); } catch(Exception ex) { }
				if(tc == totalSize.get() ) { tc=1; } else { tc=-1; }
			}

			// The size is written only after the comparison above, because the comparison reads
			// the old stored value.
			svc.getSpaceService().updateSpaceOption(spaceId, IFile.FILESSIZE, Long.toString(totalSize.get()));
			
			// The event is published only when both the file count and the size differ from what
			// was stored, and it carries the space type as its message.
			if(tc<0) {
				// get spaceType of this space
				String spaceType = (String)svc.getSpaceService().getSpaceById(spaceId).get(ISpace.TYPE);
					EventService.publish(IEvent.EVENT.SPACECHANGED, spaceType); // publish spacechanged event
				}

		} catch (Exception ex) { 
		}
	

		
		long _t4 = System.currentTimeMillis();

		
		try {
			// The warning fires when the whole run exceeds 30 seconds. et1 is the time spent on
			// counts, and et2 is the time for the folder walk and size update.
			if( (_t4 - _t1) > 30000) { 
				LogService.log("filecounter took long time:"+(String)svc.getSpaceService().getSpaceById(spaceId).get(ISpace.SUBJECT)+", count:"+_c+", et1:" + (_t2-_t1) + ", et2:"+  (_t4-_t2),Level.WARNING);
			}
		} catch (Exception ex) { }
	
		Thread.currentThread().setName(oldthread);
	}


	/* just get the size of the directory and set general space option */	
	/* not used */
	private void refreshSpaceSize(String spaceId)
	{
		// Repeats the walk and change check from updateFileCounts without refreshing the count
		// options, so the FILESCOUNT comparison uses whatever value is already stored.
		IService svc = service;
		/* get the size of the directory and update if different from previously found */
		/* update the files size in space options */					
		try {

			Map<String,String> spaceInfo = svc.getSpaceService().getSpaceById(spaceId);
			
			String subject = (String)spaceInfo.get(ISpace.SUBJECT);
			String spaceUser = (String)spaceInfo.get(ISpace.OWNER); 
			
			File spaceFolder = svc.getDownloadService().getDownloadSpaceFolder(spaceUser, subject, spaceId);

			long _t3 = System.currentTimeMillis();

			
			AtomicLong totalSize=new AtomicLong(0);
			AtomicLong folderCount=new AtomicLong(0);
			AtomicLong fileCount=new AtomicLong(0L);
			
			try {
				FileService.walkFolderTree(spaceFolder, new FolderCountCallback(folderCount, fileCount, totalSize), null);
			}
			catch(Exception ex) { }
			
			long tc = -1; 
			try { tc = Long.parseLong(svc.getSpaceService().getSpaceOption(spaceId, IFile.FILESCOUNT)); } catch(Exception ex) { }
			if(tc == fileCount.get() ) { tc = 1;} else { tc=-1; }

			if(tc<0) {  
				try { tc = Long.parseLong(svc.getSpaceService().getSpaceOption(spaceId, IFile.FILESSIZE)); } catch(Exception ex) { }
				if(tc == totalSize.get() ) { tc=1; } else { tc=-1; }
			}

			svc.getSpaceService().updateSpaceOption(spaceId, IFile.FILESSIZE, Long.toString(totalSize.get()));
			
			if(tc<0) {
				// get spaceType of this space
				String spaceType = (String)svc.getSpaceService().getSpaceById(spaceId).get(ISpace.TYPE);
					EventService.publish(IEvent.EVENT.SPACECHANGED, spaceType); // publish spacechanged event
				}

		} catch (Exception ex) { 
		}
	

	}


	/**
	 * Runs one space update, and removes the id in finally even if the update throws, so the space
	 * can be scheduled again.
	 */
	private static class SpaceUpdateTask implements Runnable
	{
		private String spaceId;
		private FileCountUpdater updater;
		
		SpaceUpdateTask(FileCountUpdater updater, String spaceId)	{
			this.updater=updater;
			this.spaceId=spaceId;
		}

		@Override
		public final void run()
		{
			try {
				updater.updateFileCounts(spaceId);
			}
			finally {
				// Locks the same monitor as scheduleUpdate, so this removal cannot interleave with
				// a contains-and-add check.
				synchronized(updater.pendingSpaces) {
					updater.pendingSpaces.remove(spaceId);
				}
			}
		}
	}
	
	
	private void scheduleUpdate (String spaceId)
	{
		synchronized(pendingSpaces) 
		{

			// The id stays in the list until its task finishes. Events for a space that is queued
			// or already running are dropped, not queued again.
			if(!pendingSpaces.contains(spaceId))	{
				pendingSpaces.add(spaceId);
				executor.submit(new SpaceUpdateTask(this,spaceId));
			}
		}
	}

	
	@Override
	public final void handleEvent (Object source, Object message)
	{
		// The message must be a String space id. Any other type throws ClassCastException to the
		// event sender.
		String spaceId = (String)message;

		scheduleUpdate(spaceId);

	}		
		
}
