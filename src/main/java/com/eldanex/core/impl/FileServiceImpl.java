/*
 * Records local files into spaces and drives what happens when file transfers succeed or fail,
 * passing storage to the persistence layer's files and transfer-log stores and adding the rules
 * around them. Files enter through addFilesAndFolders or addFiles, which call addFile, and
 * successful adds trigger a file-count recount through the event bus. The handleFileSent,
 * handleFileSendFailed, handleFileReceived and handleFileReceiveFailed methods update file status,
 * transfer logs, usage counters, error records and per-transfer failure counters kept in
 * preferences, and always publish transfer events at the end. Per-sender usage records are queued
 * in pendingXfers and posted in batches by a single background flush thread guarded by the
 * flushing flag. init must run before close, because close uses the listener that init creates.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.EventService;
import com.eldanex.base.service.FileService;
import com.eldanex.base.service.IErrors;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUsage;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.util.Base64;
import com.eldanex.base.util.ErrorDetector;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.Xfer;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IFileService;
import com.eldanex.core.service.IService;

import java.io.File;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

/**
 * Implements IFileService on top of the IService hub given to the constructor; every operation
 * looks up its collaborators (persistence, spaces, network, usage, preferences, messaging) through
 * that hub at call time instead of keeping references to them.
 */
public final class FileServiceImpl implements IFileService
{
	private IService service;
	/**
	 * Created and subscribed in init; close unsubscribes and shuts down this same instance, so
	 * close relies on init having run first.
	 */
	private FileCountUpdater fileCountListener;
	
	public FileServiceImpl(IService mainService)
	{
		this.service = mainService;
	}
	
	@Override
	public final void init()
	{
		this.fileCountListener = new FileCountUpdater(service);
		// Every UPDATEFILECOUNT event, including those raised by updateFilesCount, is delivered to
		// this listener, which does the actual recount.
		EventService.subscribe(IEvent.EVENT.UPDATEFILECOUNT, fileCountListener);
	}
	
	@Override
	public final void close()
	{
		EventService.unSubscribe(IEvent.EVENT.UPDATEFILECOUNT, fileCountListener);
		// Unsubscribing before shutdown stops new count requests from reaching a listener that is
		// already stopping.
		fileCountListener.shutdown();
	}
	
	@Override
	public final void updateFilesCount(String spaceid)
	{
		// No counting happens here; the space id is handed to the event bus and the
		// FileCountUpdater subscribed in init does the work.
		EventService.publish(IEvent.EVENT.UPDATEFILECOUNT, spaceid);
	}

	@Override
	public final void addFiles(String spaceid, List<Map<String,String>> filesInfo, byte spaceType)
	throws Exception
	{
		// Latches to true once any single file is actually added; the nested ifs below only ever
		// move it from false to true.
		boolean isSpaceUpdater = false;
		
		for (Map<String,String> fileInfo : filesInfo)
		{
			// Each map must carry FILEID, FILENAME, SIZE, URI, CREATED and MODIFIED, with the last
			// three parseable as longs; a missing or non-numeric value throws out of addFiles,
			// leaving earlier files added but without the count update or SPACECHANGED event. The
			// owner and device are always this user and device, and the status is always
			// pending-send.
			boolean filesAdded = addFile(spaceid,fileInfo.get(IFile.FILEID), fileInfo.get(IFile.FILENAME), 
					Long.parseLong(fileInfo.get(IFile.SIZE)), 
					fileInfo.get(IFile.URI), 
					Long.parseLong(fileInfo.get(IFile.CREATED)), 
					Long.parseLong(fileInfo.get(IFile.MODIFIED)), 
					service.getUserService().getSelfID(), service.getNetworkService().getSelfDeviceID(), IFile.FILE_STATUS_PENDING_SEND);
			
			if (!isSpaceUpdater)
				if (filesAdded)
					isSpaceUpdater = filesAdded;
		}
		
		// Events are published once per batch, and only if at least one file was new; for example,
		// three files that were all already recorded produce no events.
		if (isSpaceUpdater)
		{
			updateFilesCount(spaceid);
			EventService.publish(IEvent.EVENT.SPACECHANGED, spaceid);
		}
	}

	@Override
	public final boolean addFile(String spaceid, String fileid, String filename, 
			long size, String uri, long timeCreated, long timeModified, String ownerID, String ownerDeviceID, byte status) 
	{
		//NO ZERO BYTE FILES & CHECK EXCLUSIONS
		if (size <= 0 || !FileService.isPatternAllowed(filename))
			return false;
		
		// The URI is turned into bytes with the platform default charset, and a name-based UUID is
		// built from them, so the same path always yields the same uriid; that id finds an
		// existing row whatever file id it was stored under. A null uri throws here.
		byte[] uriBytes = uri.getBytes();
	
		UUID uriIDUUID = UUID.nameUUIDFromBytes(uriBytes);
		
		String uriid = uriIDUUID.toString();

		boolean doAdd = true;
		
		// The lookup result is expected to be non-null, with an empty map meaning no row; the file
		// id comparison below ignores case.
		Map<String,String> existingFileProps = service.getPersistenceService().getFilesService().getFile(spaceid, IFile.URIID, uriid);
		
		if (!existingFileProps.isEmpty())
		{
			//SAME URI UNDER ANOTHER FILE ID: REPLACE THE OLD ENTRY
			if (!(existingFileProps.get(IFile.FILEID)).equalsIgnoreCase(fileid))
				deleteFile(spaceid, existingFileProps.get(IFile.FILEID));
			else
				doAdd = false;//ALREADY RECORDED
		}
		
		// The persistence layer's boolean decides success, so a rejected insert makes addFile
		// return false without touching send-completed state.
		if (doAdd)
			doAdd = service.getPersistenceService().getFilesService().addFile(spaceid, fileid, filename, size, 
					uri, timeCreated, timeModified, ownerID, ownerDeviceID, status);

		if (doAdd)
		{
			// deleteSendCompleted is called for the space whenever its file set changes, as
			// deleteFile and deleteFiles also do.
			service.getSpaceService().deleteSendCompleted(spaceid);
			return true;
		}
		
		return false;
	}

	@Override
	public final void addFilesAndFolders(String spaceid, List<File> files, byte fileStatus) throws Exception 
	{
		//TRACE ALL DIR RECURSIVELY
		Map<String, File> allFiles = new LinkedHashMap<String, File>();
		// Keys are relative paths in a LinkedHashMap, so discovery order is kept and overlapping
		// inputs that yield the same relative path collapse into one entry; an exception from the
		// recursive walk is not caught here and aborts the whole call.
		for (File file : files)
			FileService.getRelativeFilePathsRecursive("",file, allFiles);
		
		List<Map<String,String>> filesList = new LinkedList<Map<String,String>>();
		
		for (String relativeFilePath : allFiles.keySet())
		{
			// Per-file failures are swallowed, so an unreadable file is simply left out of the
			// batch instead of failing it.
			try
			{
				File file = allFiles.get(relativeFilePath);
				Map<String,String> mapFile = new HashMap<String,String>();
	
				mapFile.put(IFile.FILENAME, relativeFilePath);
				mapFile.put(IFile.URI, file.getAbsolutePath());
				mapFile.put(IFile.SIZE, Long.toString(file.length()));
				mapFile.put(IFile.MODIFIED, Long.toString(file.lastModified()));
				mapFile.put(IFile.CREATED, Long.toString(FileService.getFileCreationTime(file)));
				// The file id is a name-based UUID of the absolute path, so adding the same path
				// again produces the same id, and addFile then finds the matching row and skips
				// it.
				mapFile.put(IFile.FILEID, UUID.nameUUIDFromBytes(file.getAbsolutePath().getBytes()).toString());
				mapFile.put(IFile.OWNER, service.getUserService().getSelfID());
				
				filesList.add(mapFile);
			}
			catch (Exception ee)
			{
			}
		}
		
		addFiles(spaceid, filesList, fileStatus);
	}

	@Override
	public final void validateCanSendFiles(List<Map<String,String>> files)
			throws Exception {
		
		// Only files that addFile would accept are counted: non-zero length and an allowed name
		// pattern. File.length returns 0 for a file that does not exist, so missing files are
		// skipped as well.
		long totalFileSizes = 0;
		long totalFiles = 0;
		
		for (Map<String,String> fileInfo : files)
		{
			try
			{
				// A null URI makes the File constructor throw; the catch below then drops that
				// entry from the totals.
				File file = new File(fileInfo.get(IFile.URI));
				
				if (file.length() == 0)
					continue;
				
				if (!FileService.isPatternAllowed(file.getName()))
					continue;
				
				totalFileSizes += file.length();
				totalFiles++;
			}
			catch (Exception ee)
			{}
		}

		// If nothing countable was found, the license is not consulted and the method returns
		// normally. For example, two allowed 10 MB files give 20,971,520 bytes and a count of 2;
		// if checkCanSend refuses that size, both numbers are tracked and an exception is thrown
		// to stop the send.
		if (totalFileSizes > 0)
		{
			if (!service.getLicenseService().checkCanSend(totalFileSizes))
			{
				service.getLicenseService().trackLicenseExceeded(totalFileSizes, totalFiles, 0);
				throw new Exception("Total files size exceeded license limit.");
			}
		}
	}

	@Override
	public final void addFolder(String spaceid, String folderid, String uri, long count, long size, long modified, byte status)
	{
		service.getPersistenceService().getFilesService().addFolder(spaceid, folderid, uri, count, size, modified, status);
	}

	@Override
	public final void deleteFolders(String spaceid)
	{
		service.getPersistenceService().getFilesService().deleteFolders(spaceid);
	}

	@Override
	public final void deleteFolder(String spaceid, String folderid) 
	{
		service.getPersistenceService().getFilesService().deleteFolder(spaceid, folderid);
	}

	@Override
	public final void updateFolder(String spaceid, String folderid, String key, Object value)
	{
		// Single-property convenience that wraps the key and value in a one-entry map for the
		// map-based overload.
		HashMap<String,Object> h = new HashMap<String, Object>();

		h.put(key, value);
		
		updateFolder(spaceid, folderid, h);
	}

	@Override
	public final void updateFolder(String spaceid, String folderid, Map<String,Object> props)
	{
		service.getPersistenceService().getFilesService().updateFolder(spaceid, folderid, props);
	}

	@Override
	public final Map<String, String> getFolder(String spaceid, String folderid) 
	{
		return service.getPersistenceService().getFilesService().getFolder(spaceid, folderid);
	}

	private final Map<String, String> getFolderByStatus(String spaceid,
			byte status) {

		return this.service.getPersistenceService().getFilesService()
				.getFolder(spaceid, status);
	}

	@Override
	public final IPagedResult getFolders(String spaceid, byte status) 
	{
		return service.getPersistenceService().getFilesService().getFolders(spaceid, status);
	}

	@Override
	public final IPagedResult getFolders(String spaceid) 
	{
		return service.getPersistenceService().getFilesService().getFolders(spaceid);
	}

	@Override
	public final void addDeletedFile(String spaceid, Map<String, String> fileInfo)
	{
		// Puts a deletion marker in place for every member device except this one, using the
		// file's MODIFIED value as the deletion time.
		List<Map<String,String>> devices = service.getSpaceService().getMembers(spaceid);
		
		for (Map<String,String> device : devices)
		{
			try
			{
				// A member without a DEVICEID, or a file map whose MODIFIED does not parse, throws
				// inside the try; that device is skipped, and with a bad MODIFIED every device is
				// skipped.
				if (device.get(IUser.DEVICEID).equalsIgnoreCase(service.getNetworkService().getSelfDeviceID()))
					continue;
				
				String toDeviceID = device.get(IUser.DEVICEID);
				
				addDeletedFileToDevice(spaceid, fileInfo.get(IFile.FILEID), toDeviceID, Long.parseLong(fileInfo.get(IFile.MODIFIED)));
			}
			catch (Exception ee)
			{

			}
		}
	}
	
	private void addDeletedFileToDevice(String spaceid, String fileid, String toDeviceID, long deletedTime)
	{
		service.getPersistenceService().getFilesService().addDeletedFile(spaceid, fileid, toDeviceID, deletedTime);
	}

	@Override
	public final void addDeletedFile(String spaceid, String fileid) 
	{
		//LOOP ALL DEVICES
		Map<String, String> spaceOptions = service.getSpaceService().getSpaceOptions(spaceid);
		
		boolean checkSpaceOptionForDeletion = false;
		
		try
		{
			// A missing option leaves the flag false; Boolean.parseBoolean gives true only for
			// "true" in any letter case, and a null options map throws and is caught, also leaving
			// it false.
			if (spaceOptions.containsKey(ISpace.SPACE_OPTION_SYNC_SYNCDELETES))
				checkSpaceOptionForDeletion = Boolean.parseBoolean(spaceOptions.get(ISpace.SPACE_OPTION_SYNC_SYNCDELETES));
		}
		catch (Exception ee)
		{}
		
		if (checkSpaceOptionForDeletion)
		{
			List<Map<String,String>> devices = service.getSpaceService().getMembers(spaceid);
			
			for (Map<String,String> device : devices)
			{
				try
				{
					addDeletedFileToDevice(spaceid, fileid, device.get(IUser.DEVICEID), System.currentTimeMillis());
				}
				catch (Exception ee)
				{}
			}
		}
	}

	@Override
	public final void removeDeletedFile(String spaceid, String fileid, String deviceid) 
	{
		service.getPersistenceService().getFilesService().deleteDeletedFile(spaceid, fileid, deviceid);
	}

	@Override
	public final IPagedResult getDeletedFilesByDeviceId(String deviceid, int chunkSize) 
	{
		return service.getPersistenceService().getFilesService().getDeletedFilesByDeviceId(deviceid, chunkSize);
	}

	@Override
	public final IPagedResult getDeletedFilesBySpaceId(String spaceid, int chunkSize) 
	{
		return service.getPersistenceService().getFilesService().getDeletedFilesBySpaceId(spaceid, chunkSize);
	}

	@Override
	public final Map<String, String> getDeletedFile(String spaceid, String fileid) 
	{
		return service.getPersistenceService().getFilesService().getDeletedFile(spaceid, fileid);
	}

	@Override
	public final void deleteFile(String spaceid, String fileid) 
	{
		// The file row goes first, then its transfer logs, then the send-completed state, so no
		// logs remain for a file id that no longer exists.
		service.getPersistenceService().getFilesService().deleteFile(spaceid, fileid);
		service.getFilesService().deleteXferLogs(spaceid, fileid);
		service.getSpaceService().deleteSendCompleted(spaceid);
	}

	@Override
	public final void deleteFiles(String spaceid)
	{
		service.getPersistenceService().getFilesService().deleteFiles(spaceid);
		service.getSpaceService().deleteSendCompleted(spaceid);
	}

	private final static long LARGE_FILE_THRESHOLD = 50 * 1024 * 1024;//50MB
	
	private final static String computeFileId(File file, String uri) 
	{
		if (uri == null || uri.isEmpty())
			uri = file.getParentFile().getName() + "/" + file.getName();
		
		if (file.exists())
		{
			if (file.length() > LARGE_FILE_THRESHOLD)
				uri += file.length();
			else
				uri += file.length();
		}
		
		byte[] uriBytes = uri.getBytes();
		
		UUID uuid = UUID.nameUUIDFromBytes(uriBytes);
		
		return uuid.toString();
	}

	private final static String computeFileChangeId(File file, String uri)
	{
		return UUID.nameUUIDFromBytes((uri + file.length() + file.lastModified()).getBytes()).toString();
	}
	
	@Override
	public final Map<String, String> getFile(String spaceid, String fileid)
	{
		// Looks up by the FILEID column through the general property lookup, which returns
		// whatever the persistence layer gives for no match.
		return getFile(spaceid, IFile.FILEID, fileid);
	}

	@Override
	public final Map<String, String> getFile(String spaceid, String propertyName, String value)
	{
		return service.getPersistenceService().getFilesService().getFile(spaceid, propertyName, value);
	}
	
	@Override
	public final Map<String, String> getFileFromComments(String parentspaceid ,String uri) 
	{
		return service.getPersistenceService().getFilesService().getFileFromComments(parentspaceid, uri);
	}

	@Override
	public final IPagedResult getFilesFromComments(String spaceid, long limit, boolean asc)
	{
		return service.getPersistenceService().getFilesService().getFilesFromComments(spaceid, limit, asc);
	}

	@Override
	public final List<Map<String, String>> getFiles(String spaceid, String orderby, boolean orderAsc) 
	{
		return service.getPersistenceService().getFilesService().getFiles(spaceid, orderby, orderAsc);
	}

	@Override
	public final IPagedResult getFiles(String spaceid, long chunkSize, String orderby, boolean orderAsc) 
	{
		return service.getPersistenceService().getFilesService().getFiles(spaceid, chunkSize, orderby, orderAsc);
	}

	@Override
	public final List<Map<String,String>> getUnsentFiles(String spaceid, String userid, String deviceid, int limit) 
	{
		// Any persistence failure becomes an empty list, so callers cannot tell an error apart
		// from having nothing to send.
		try
		{
			return service.getPersistenceService().getFilesService().getUnsentFiles(spaceid, userid, deviceid, limit);
		}
		catch (Exception ee)
		{
		}
		
		return new LinkedList<Map<String,String>>();
	}

	@Override
	public final List<Map<String,String>> getUnsentFiles(String userid, String deviceid, int limit) 
	{
		try
		{
			return service.getPersistenceService().getFilesService().getUnsentFiles(userid, deviceid, limit);
		}
		catch (Exception ee)
		{
		}
		
		return new LinkedList<Map<String,String>>();
	}


	private static Map<String, File> collectRelativeFilePaths(Collection<File> files)
	{
		Map<String, File> allFiles = new LinkedHashMap<String,File>();
		
		for (File file : files)
		{
			try
			{
				FileService.getRelativeFilePathsRecursive("",file, allFiles);
			}
			catch (Exception ee)
			{
			}
		}

		return allFiles;
	}
	
	@Override
	public final void handleFileSent(Xfer xfer, File f)
	{
		try
		{
			// The failure-counter key is a name-based UUID of the same string formula used in
			// handleFileSendFailed (prefix, file id, space id, recipient device); setting it to
			// null after a send resets that transfer's count.
			String preferenceKey = UUID.nameUUIDFromBytes(("sndfailed-" + xfer.fileid + xfer.spaceid + xfer.toDeviceID).getBytes()).toString();
			service.getPreferencesService().setPref(preferenceKey, null);
		}
		catch (Exception ee)
		{
		}
		
		try
		{
			double now = System.currentTimeMillis();
            
			// License consumption is charged with the bytes moved in this session, and the
			// transfer is queued for usage reporting whatever its final status.
			service.getLicenseService().updateConsumed(xfer.getXferedSession());
			
			bufferXferForUsage(xfer);
			
			// Only SENT status records a completed send; any other status only republishes
			// SPACECHANGED, which the finally block publishes again.
			if (xfer.status == IFile.FILE_STATUS_SENT)
			{
				// The status change is keyed on the recipient user and device, together with the
				// file's current path, length and modification time.
				service.getPersistenceService().getFilesService().handleFileStatusChanged(xfer.spaceid, xfer.fileid, xfer.to, xfer.toDeviceID, xfer.file.getAbsolutePath(), xfer.file.length(), xfer.file.lastModified(), IFile.FILE_STATUS_SENT);

				// Web pickups skip the isAlreadyXfered check, so every pickup gets its own log
				// row. The logged size is getXfered() minus offset, the bytes moved after the
				// resume point; a 1000-byte file resumed at offset 400 logs 600.
				if (xfer.getIsWebPickup())
					addXferLog(xfer.spaceid, xfer.fileid, xfer.status, xfer.from, xfer.fromDeviceID, service.getNetworkService().getSelfExternalIP(), xfer.to, xfer.toDeviceID, xfer.contactIP, new Date(), xfer.getXfered() - xfer.offset, xfer.getKbPerSecondNet(), xfer.filename, xfer.file.getAbsolutePath(), xfer.subject, xfer.getXferedCompressed());
				else
					//ONLY LOG ONCE PER RECIPIENT
					if (!isAlreadyXfered(xfer.spaceid, xfer.fileid, xfer.to, xfer.toDeviceID, IFile.FILE_STATUS_SENT))
						addXferLog(xfer.spaceid, xfer.fileid, xfer.status, xfer.from, xfer.fromDeviceID, 
								service.getNetworkService().getSelfExternalIP(), xfer.to, xfer.toDeviceID, xfer.contactIP, 
								new Date(), xfer.getXfered() - xfer.offset, xfer.getKbPerSecondNet(), xfer.filename, xfer.file.getAbsolutePath(), 
								xfer.subject, xfer.getXferedCompressed());
				
				service.getSpaceService().updateSpaceTimeStamp(xfer.spaceid);

				if (xfer.getIsWebPickup())
					service.getUsageService().addUsage(""+IUsage.USAGE.FILES_SENT_WEBPICKUP_COUNT, 1);
								
				// Send bandwidth is averaged from the net bytes-per-second speed of this transfer.
				service.getUsageService().averageUsage(""+IUsage.USAGE.FILES_SENT_BANDWIDTH_AVG_SIZE, xfer.speedBytesPerSecondNet);
				
				updateFilesCount(xfer.spaceid);

				service.getUsageService().addUsage(IUsage.USAGE.FILES_SENT_COUNT.name(), 1);

				// Monthly sent usage is charged to the recipient device with this session's byte
				// count.
				addMonthlyDataUsage(xfer.to, xfer.toDeviceID, xfer.getXferedSession(), IFile.FILE_STATUS_SENT);
				
				// Clears any stored errors for this file between these two devices, so a success
				// after failures leaves no error showing.
				service.getErrorsService().delete(xfer.spaceid, xfer.fileid, xfer.fromDeviceID, xfer.toDeviceID);
			
				// A failure here is ignored so it cannot stop the rest of the success handling.
				try
				{
					service.getSpaceService().deleteSentFile(xfer.spaceid, xfer.fileid);
				}
				catch (Exception ex)
				{}
			}
			else
				EventService.publish(IEvent.EVENT.SPACECHANGED, ISpace.SPACE_TYPE_SENT);
		}
		catch (Exception e)
		{
			
		}
		finally
		{
			// Always runs, even if the body threw: the transfer leaves TransferQueue, then
			// progress, ended, file-sent and space-changed are published in that order, so
			// listeners see the final progress before the end event.
			TransferQueue.removeTransfer(service, xfer);
			EventService.publish(IEvent.EVENT.XFERPROGRESSCHANGED, xfer);
			EventService.publish(IEvent.EVENT.XFERENDED, xfer);
			EventService.publish(IEvent.EVENT.FILESENT, xfer);
			EventService.publish(IEvent.EVENT.SPACECHANGED, ISpace.SPACE_TYPE_SENT);
		}
	}
	
	@Override
	public final void handleFileSendFailed(Xfer xfer)
	{
		try
		{
			// Same key formula as handleFileSent, so a later successful send clears this counter.
			String preferenceKey = UUID.nameUUIDFromBytes(("sndfailed-" + xfer.fileid + xfer.spaceid + xfer.toDeviceID).getBytes()).toString();
			
			// The counter is kept as a decimal string, defaulting to "0"; a stored value that does
			// not parse throws and skips the rest of the try, though the finally block still
			// counts the failure and publishes events.
			int interrupts = Integer.parseInt(service.getPreferencesService().getPref(preferenceKey, "0"));
			interrupts++;
			
			service.getPreferencesService().setPref(preferenceKey, Integer.toString(interrupts));
            
			// Usage and consumption are charged on failure only for a resumed transfer (offset
			// above zero) that moved bytes this session; a first attempt at offset 0 is not
			// charged here.
			if (xfer.offset > 0 && xfer.getXferedSession() > 0)
			{
				service.getLicenseService().updateConsumed(xfer.getXferedSession());
				
				bufferXferForUsage(xfer);
			}
			
			xfer.interruptedCount = interrupts;
			
			boolean logInterrupted = false;
			
			// With no progress this session, an error is recorded only once the counter passes
			// five, so the sixth zero-byte failure in a row is the first logged one. Any progress
			// resets the stored counter, so the next failure starts again at 1, while
			// interruptedCount keeps this call's value.
			if (xfer.getXferedSession() == 0)
			{
				if (interrupts > 5)
					logInterrupted = true;
			}
			else if (xfer.getXferedSession() > 0)
			{
				service.getPreferencesService().setPref(preferenceKey, null);
			}
			
			if (logInterrupted)
			{
				handleError(xfer.spaceid, xfer.fileid, xfer.from, xfer.fromDeviceID, xfer.to, xfer.toDeviceID, IErrors.CODE.TRANSFER_INTERRUPTED.name(), xfer.file.getAbsolutePath());
				LogService.log(">> send.interrupted#" + interrupts + ", from:" + xfer.from + "#" + xfer.fromDeviceID + ", sub:" + xfer.subject + ", file:" + xfer.file.getAbsolutePath() + ", xfered:" + xfer.getXfered() + " of " + xfer.size + ", sid:" + xfer.spaceid + ", fid:" + xfer.fileid + xfer.getError(), java.util.logging.Level.WARNING);
			}
		}
		catch (Exception e)
		{}
		finally
		{
			// Runs on every failure: all TransferQueue queues are cleared (handleFileSent removes
			// only its own transfer), the failure is counted, and progress and ended are
			// published, with no file-sent or space-changed event.
			TransferQueue.clearQueues();
			service.getUsageService().addUsage(IUsage.USAGE.FILES_SENT_FAILED_COUNT.name(), 1);
			EventService.publish(IEvent.EVENT.XFERPROGRESSCHANGED, xfer);
			EventService.publish(IEvent.EVENT.XFERENDED, xfer);
		}
	}
	
	@Override
	public final void handleFileReceivedDirect(Xfer xfer, String ip, boolean isWD)
	{
		try
		{
			try
			{
				//WEB DROP: BUFFER USAGE AND UPDATE CONSUMED
				if (isWD)
				{
					bufferXferForUsage(xfer);
					// A failure while charging usage is swallowed so the receive handling below
					// still runs.
					service.getLicenseService().updateConsumed(xfer.getXfered());
				}
			}
			catch (Exception ee)
			{
				
			}
			
			handleFileReceived(xfer);
		}
		catch (Exception ee)
		{
			
		}
	}
	
	
	@Override
	public final void handleFileReceived(Xfer xfer)
	{
	    try
		{
	        try
	        {
	            // The parent space id is filled in from the space record only when missing; if
	            // that lookup fails it stays null and the attachment log for the parent space is
	            // skipped.
	            if (xfer.parentSpaceId == null)
	                xfer.parentSpaceId = (String) service.getSpaceService().getSpaceById(xfer.spaceid).get(ISpace.PARENTSPACEID);
	        }
	        catch (Exception ee)
	        {
	            
	        }
	        
			// Timestamp restore, the persistence status change, the received count and the
			// failure-counter reset happen only for RECEIVED status; the status is then forced to
			// RECEIVED so the log rows below are always written as received.
			if (xfer.status == IFile.FILE_STATUS_RECEIVED)
			{
			    boolean isTwoWay = false;
			    
			    //CHECK SETTING FOR PRESERVE TIMESTAMP IS ON, OR TWO WAY
			    try
			    {
			        // Either option enables the restore. A failure reading preserve-timestamp is
			        // swallowed, but the two-way read below is not guarded, and an exception there
			        // jumps to the outer catch, skipping the rest while the finally block still
			        // publishes and sends the ack.
			        isTwoWay = Boolean.parseBoolean(service.getSpaceService().getSpaceOption(xfer.spaceid, ISpace.SPACE_OPTION_PRESERVE_TIMESTAMP));
				}
				catch (Exception ee)
				{
				}
				
	            if (!isTwoWay)
	                isTwoWay = Boolean.parseBoolean(service.getSpaceService().getSpaceOption(xfer.spaceid, ISpace.SPACE_OPTION_SYNC_SYNCTWOWAY));
	                
	            //PRESERVE TIMESTAMP
	            if (isTwoWay)
	            {
	                try
	                {
		                // The stored MODIFIED and CREATED values are applied in separate tries, so
		                // a bad value in one does not stop the other. This runs before
		                // handleFileStatusChanged so the persisted lastModified is the restored
		                // time, not the time of arrival.
		                Map<String,String> fileProps = getFile(xfer.spaceid, xfer.fileid);
		                
						try
						{
							long modifiedDate = Long.parseLong(fileProps.get(IFile.MODIFIED));
							FileService.setFileLastModified(xfer.file, modifiedDate);
						}
						catch (Exception ee)
						{}

						try
						{
							long creationTime = Long.parseLong(fileProps.get(IFile.CREATED));
							FileService.setFileCreationTime(xfer.file, creationTime);
						}
						catch (Exception ee)
						{}
						
					}
					catch (Exception ee)
					{
					}
	            }
	            
				service.getPersistenceService().getFilesService().handleFileStatusChanged(xfer.spaceid, xfer.fileid, xfer.from, xfer.fromDeviceID, xfer.file.getAbsolutePath(), xfer.file.length(), xfer.file.lastModified(), IFile.FILE_STATUS_RECEIVED);
				
				service.getUsageService().addUsage(IUsage.USAGE.FILES_RCVD_COUNT.name(), 1);
				
				try
				{
					// Same key formula as handleFileReceiveFailed (prefix, file id, space id,
					// sender device), so success resets that counter.
					String preferenceKey = UUID.nameUUIDFromBytes(("rcvfailed-" + xfer.fileid + xfer.spaceid + xfer.fromDeviceID).getBytes()).toString();
					service.getPreferencesService().setPref(preferenceKey, null);
				}
				catch (Exception ee)
				{
				}
			}

			// From here on the transfer is handled as received, even if it arrived with another
			// status.
			xfer.status = IFile.FILE_STATUS_RECEIVED;
            
            //ATTACHMENT
            if (xfer.parentSpaceId != null)
                if (!xfer.parentSpaceId.equalsIgnoreCase(xfer.spaceid))
                    addXferLog(xfer.parentSpaceId, xfer.fileid, xfer.status, xfer.from, xfer.fromDeviceID, xfer.contactIP, xfer.to, xfer.toDeviceID, service.getNetworkService().getSelfExternalIP(), new Date(), xfer.getXfered() - xfer.offset, xfer.getKbPerSecondNet(), xfer.filename, xfer.file.getAbsolutePath(), xfer.subject, xfer.getXferedCompressed());
            
			// On the receive side the contact IP is the sender address and this device's external
			// IP is the recipient address, the reverse of the send-side log.
			addXferLog(xfer.spaceid, xfer.fileid, xfer.status, xfer.from, xfer.fromDeviceID, xfer.contactIP, 
						xfer.to, xfer.toDeviceID, service.getNetworkService().getSelfExternalIP(), new Date(), 
						xfer.getXfered() - xfer.offset, xfer.getKbPerSecondNet(), xfer.filename, xfer.file.getAbsolutePath(), xfer.subject, xfer.getXferedCompressed());

			// For a web drop, monthly usage is charged to the local receiving device; otherwise it
			// is charged to the remote sending device.
			if (xfer.getIsWebDrop())
				addMonthlyDataUsage(xfer.to, xfer.toDeviceID, xfer.getXferedSession(), IFile.FILE_STATUS_RECEIVED);
			else
				addMonthlyDataUsage(xfer.from, xfer.fromDeviceID, xfer.getXferedSession(), IFile.FILE_STATUS_RECEIVED);

			service.getSpaceService().updateSpaceTimeStamp(xfer.spaceid);
			
			if (xfer.getIsWebDrop())
				service.getUsageService().addUsage(""+IUsage.USAGE.FILES_RCDV_WEBDROP_COUNT, 1);
			
			updateFilesCount(xfer.spaceid);

			service.getUsageService().averageUsage(""+IUsage.USAGE.FILES_RCVD_BANDWIDTH_AVG_SIZE, xfer.speedBytesPerSecondNet);

			byte spaceType = service.getSpaceService().getSpaceType(xfer.spaceid);
			
			// In conversation and comment spaces the chat record is pointed at the path where the
			// file was saved.
			if (spaceType == ISpace.SPACE_TYPE_CONVERSATION || spaceType == ISpace.SPACE_TYPE_COMMENT)
				service.getChatService().updateFileLocation(xfer.spaceid, xfer.fileid, xfer.file.getAbsolutePath());
			
			// Success clears stored errors for this file between the two devices.
			service.getErrorsService().delete(xfer.spaceid, xfer.fileid, xfer.fromDeviceID, xfer.toDeviceID);
		}
		catch (Exception e)
		{
			
		}
		finally
		{
			// Always runs: progress, ended and file-received are published, then the ack is sent
			// to the sender, even when the body failed.
			EventService.publish(IEvent.EVENT.XFERPROGRESSCHANGED, xfer);
			EventService.publish(IEvent.EVENT.XFERENDED, xfer);
			EventService.publish(IEvent.EVENT.FILERECEIVED, xfer);
			
			sendReceiveAck(xfer);
		}
	}
	
	private final void restoreFileTimestamps(Xfer xfer) 
	{
		boolean isTwoWay = false;
		
		//CHECK SETTING FOR PRESERVE TIMESTAMP IS ON, OR TWO WAY
		try
		{
		    isTwoWay = Boolean.parseBoolean(service.getSpaceService().getSpaceOption(xfer.spaceid, ISpace.SPACE_OPTION_PRESERVE_TIMESTAMP));
		}
		catch (Exception ee)
		{
		}
			
		if (!isTwoWay)
		    isTwoWay = Boolean.parseBoolean(service.getSpaceService().getSpaceOption(xfer.spaceid, ISpace.SPACE_OPTION_SYNC_SYNCTWOWAY));
		        
		//PRESERVE TIMESTAMP
		if (isTwoWay)
		{
			try
	        {
	            Map<String,String> fileProps = getFile(xfer.spaceid, xfer.fileid);
	            
				try
				{
					long modifiedDate = Long.parseLong(fileProps.get(IFile.MODIFIED));
					FileService.setFileLastModified(xfer.file, modifiedDate);
				}
				catch (Exception ee)
				{}

				try
				{
					long creationTime = Long.parseLong(fileProps.get(IFile.CREATED));
					FileService.setFileCreationTime(xfer.file, creationTime);
				}
				catch (Exception ee)
				{}
			}
			catch (Exception ee)
			{
			}
		}
	}
	
	private final void sendReceiveAck(Xfer xfer)
	{
		//ACKS TURNED OFF
		if (!service.getPreferencesService().getBooleanPref(IPreferences.WILL_ACK_RECEIVES, true))
			return;
		
		// Builds a flat run of XML tags with no enclosing root element; the receiver reads sizes,
		// offset, transfer id, bandwidth, time taken, IP, encryption and compression from it.
		StringBuilder sb = new StringBuilder();
		
		sb.append(XMLUtil.xmlTag(ISpace.SPACEID, xfer.spaceid));
		sb.append(XMLUtil.xmlTag(ISpace.SUBJECT, xfer.subject));
		sb.append(XMLUtil.xmlTag(IFile.FILEID, xfer.fileid));
		sb.append(XMLUtil.xmlTag(IFile.FILENAME, xfer.filename));
		sb.append(XMLUtil.xmlTag(IFile.SIZE, Long.toString(xfer.size)));
		sb.append(XMLUtil.xmlTag(IFile.SIZE_COMPRESSED, Long.toString(xfer.getXferedCompressed())));
		sb.append(XMLUtil.xmlTag(IUser.OFFSET, Long.toString(xfer.offset)));
		sb.append(XMLUtil.xmlTag(IUser.TXNID, xfer.xferid));
		
		sb.append(XMLUtil.xmlTag(IUser.CLIENT, service.getNetworkService().getClientOS()));
		sb.append(XMLUtil.xmlTag(IUser.BW, Double.toString(xfer.getKiloBytesPerSecondNet())));
		sb.append(XMLUtil.xmlTag(IUser.TIMETAKEN.toString(), Double.toString(xfer.getTimeTaken())));
		sb.append(XMLUtil.xmlTag(INetwork.IP, service.getNetworkService().getSelfExternalIP()));
		sb.append(XMLUtil.xmlTag(INetwork.ENCRYPTED, Boolean.toString(xfer.isEncrypted())));
		sb.append(XMLUtil.xmlTag(INetwork.COMPRESSION, Integer.toString(xfer.getCompression())));
		
		try
		{
			// Sent to the exact sending device; a delivery failure is ignored, as acks are best
			// effort and can be turned off by a preference that defaults to on.
			service.getMessageService().sendMessage(xfer.from, xfer.fromDeviceID, IMessage.MSG_FILERCVD_ACK, sb.toString());
		}
		catch (Exception ee)
		{
		}
	}

	@Override
	public final void handleFileReceiveFailed(Xfer xfer)
	{
		try
		{
			// The counter key ends in the sender device, matching the reset done in
			// handleFileReceived.
			String preferenceKey = UUID.nameUUIDFromBytes(("rcvfailed-" + xfer.fileid + xfer.spaceid + xfer.fromDeviceID).getBytes()).toString();
			
			int interrupts = Integer.parseInt(service.getPreferencesService().getPref(preferenceKey, "0"));

			interrupts++;
			
			service.getPreferencesService().setPref(preferenceKey, Integer.toString(interrupts));
			
			xfer.interruptedCount = interrupts;
			
			boolean logInterrupted = false;
			
			boolean fileDeleted = false;
			
			boolean transferAbandoned = false;
			
			boolean logStorageError = false;
			
			//EMPTY OR OVERSIZED PARTIAL FILE: DELETE IT
			try
			{
			    // The partial file is deleted when it is empty or when more bytes were counted
			    // than the expected size; for example, a 1000-byte file with 1200 counted is
			    // deleted and logged, while an empty file is deleted without a log line.
			    if (xfer.file.length() == 0 || xfer.getXfered() > xfer.size)
			    {
					fileDeleted = true;
					
					boolean deletedOK = FileService.deleteFile(xfer.file);

					if (deletedOK && xfer.getXfered() > xfer.size)
						LogService.log(">> FS.delete:" + deletedOK + ", because of incorrect length, file:" + xfer.file.getAbsolutePath() + ", size:" + xfer.file.length() + ", user:" + xfer.from + "#" + xfer.fromDeviceID, java.util.logging.Level.WARNING);
			    }
			}
			catch (Exception ee)
			{}
			
			//NOTHING RECEIVED THIS SESSION: CHECK FOR STORAGE ISSUES
			if (xfer.getXferedSession() == 0)
			{
				// Checks the disk for the bytes still needed, size minus offset; for a 1000-byte
				// file resumed at 400 that is 600 bytes. A storage error found here is recorded at
				// once and stops the interrupted error from also being recorded below.
				ErrorDetector ed = new ErrorDetector();
				ed.determineDiskIssues(xfer.file, xfer.size - xfer.offset);
				
				if (ed.errorCode != IErrors.CODE.NO_ERROR)
				{
					LogService.log(">> Storage issues found for file:" + xfer.file + ". Error:" + ed.errorCode + ". " + ed.errorMessage, Level.SEVERE);
					
					handleError(xfer.spaceid, xfer.fileid, xfer.from, xfer.fromDeviceID, xfer.to, xfer.toDeviceID, ed.errorCode.name(), ed.errorMessage);
					
					logStorageError = true;
				}
				
				// The receive threshold is five or more, so the fifth zero-progress failure is
				// logged, one earlier than on the send side. Only when the abandon preference is
				// on (default off) are the file record and the partial file removed as well.
				if (interrupts >= 5)
				{
					logInterrupted = true;
					
					if (service.getPreferencesService().getBooleanPref(IPreferences.ABANDON_RECV_ON_FAILS, false))
					{
						deleteFile(xfer.spaceid, xfer.fileid);
						
						transferAbandoned = true;
						
						boolean deletedOK = FileService.deleteFile(xfer.file);
						
						if (deletedOK)
							LogService.log(">> FS.delete:" + deletedOK + ", because it was abandoned, file:" + xfer.file.getAbsolutePath() + ", size:" + xfer.file.length() + ", user:" + xfer.from + "#" + xfer.fromDeviceID, Level.WARNING);
					}
				}
			}
			else if (xfer.getXfered() > xfer.size)
			{
				logInterrupted = true;
				
				deleteFile(xfer.spaceid, xfer.fileid);
			}
			else if (xfer.getXferedSession() > 0)
			{
				// Any progress this session resets the counter, so only back-to-back zero-progress
				// failures build up toward the threshold.
				service.getPreferencesService().setPref(preferenceKey, null);
			}
			
			if (logInterrupted)
			{
				if (!logStorageError)
					handleError(xfer.spaceid, xfer.fileid, xfer.from, xfer.fromDeviceID, xfer.to, xfer.toDeviceID, IErrors.CODE.TRANSFER_INTERRUPTED.name(), xfer.file.getAbsolutePath());

				// The log line is written whether or not a storage error took the place of the
				// interrupted error, and it says whether the partial file was deleted.
				LogService.log(">> receive." + (transferAbandoned ? "abandoned" : "interrupted") + "#" + interrupts + ", from:" + xfer.from + "#" + xfer.fromDeviceID + ", sub:" + xfer.subject + ", file:" + xfer.file.getAbsolutePath() + ", xfered:" + xfer.getXfered() + " of " + xfer.size + ", deleted?" + fileDeleted + ", sid:" + xfer.spaceid + ", fid:" + xfer.fileid + xfer.getError(), java.util.logging.Level.WARNING);
			}
		}
		catch (Exception e)
		{
			
		}
		finally
		{
			// Always counts the failure and publishes only XFERENDED, with no progress or received
			// event.
			service.getUsageService().addUsage(IUsage.USAGE.FILES_RCVD_FAILED_COUNT.name(), 1);
			EventService.publish(IEvent.EVENT.XFERENDED, xfer);
		}
	}


	@Override
	public final void handleFileStatusChanged(String spaceid, String fileid, String userid, String deviceID, String uri, long size, long modified, byte status)
	{
		service.getPersistenceService().getFilesService().handleFileStatusChanged(spaceid, fileid, userid, deviceID, uri, size, modified, status);
	}

	@Override
	public final List<Map<String,String>> checkForMissingFiles(String spaceid, List<Map<String,String>> files) 
	{
		try
		{
			//CHECK TO SEE IF FILES STILL EXIST?
			Collection<Map<String,String>> missingFiles = new HashSet<Map<String,String>>();
			
			StringBuilder missingUris = new StringBuilder();
			
			for (Map<String,String> fileProps : files)
			{
				try
				{
					//ITS STILL IN PENDING RECEIVE, NO NEED TO CHECK ITS UNSENT. ITS NOT THERE YET
					if (Byte.parseByte(fileProps.get(IFile.STATUS)) == IFile.FILE_STATUS_PENDING_RECEIVE)
						continue;
					
					// Missing means not present on disk or present with zero length, as
					// doesFileExist decides.
					if (!doesFileExist(fileProps))
					{
						missingFiles.add(fileProps);
						missingUris.append(fileProps.get(IFile.URI)).append(", ");
					}
					else
					{
						//CHECK SIZE IN DB NEEDS UPDATING OR FILE MODIFIED DATE?
						File file = new File(fileProps.get(IFile.URI));
		
						// The stored size is rewritten only when it differs, but the returned map
						// always gets the current length.
						if (Long.parseLong(fileProps.get(IFile.SIZE)) != file.length())
							service.getPersistenceService().getFilesService().updateFile(spaceid, fileProps.get(IFile.FILEID), IFile.SIZE, Long.toString(file.length()));

						fileProps.put(IFile.SIZE, Long.toString(file.length()));
						
						// Falls back to CREATED when MODIFIED does not parse, and to 0 when
						// neither does; that value is compared with the file's real modification
						// time to decide whether the stored time needs rewriting.
						long origModifiedDate = 0;
						
						try
						{
							origModifiedDate = Long.parseLong(fileProps.get(IFile.MODIFIED));
						}
						catch (Exception ee)
						{
							try
							{
								origModifiedDate = Long.parseLong(fileProps.get(IFile.CREATED));
							}
							catch (Exception eee)
							{}
						}
						
						if (origModifiedDate != file.lastModified())
							service.getPersistenceService().getFilesService().updateFile(spaceid, fileProps.get(IFile.FILEID), 
									IFile.MODIFIED, Long.toString(file.lastModified()));
						
						fileProps.put(IFile.MODIFIED, Long.toString(origModifiedDate));
						
						// The creation time in the returned map is always refreshed from the
						// filesystem.
						fileProps.put(IFile.CREATED, Long.toString(FileService.getFileCreationTime(file)));
					}
				}
				catch (Exception ee)
				{
				}
					
			}
			
			if (!missingFiles.isEmpty())
			{
				boolean spaceReceiveStateChanged = false;
				
				Map<String, String> space = service.getSpaceService().getSpaceById(spaceid);
					
				List<Map<String, String>> allMembers = service.getSpaceService().getMembers(spaceid);
					
				//SENDER MESSAGE SO USER KNOWS
				String recvSpaceID = UUID.nameUUIDFromBytes(("Missing" + spaceid).getBytes()).toString();
				
				StringBuilder content = new StringBuilder();
				// HTML body of the notice shown to the local user, listing the missing paths as an
				// ordered list.
				content.append("<html><b>Files in message \"").append(space.get(ISpace.SUBJECT)).append("\" could not be found. Have they been moved or are unavailable?</b><br><br>If they were on an external device, such as shared drive, memory sticks, USB drive or NAS drive then you need to ensure that the device remains active and available. You will need to find the missing files and send them again in another message.<br><br>"); 
				
				content.append("<b>").append(missingFiles.size()).append(" file(s) missing:</b><ol>");
				
				int logLimit = 100;
				
				StringBuilder xmlFiles = new StringBuilder();
				
				xmlFiles.append(XMLUtil.xmlStartTag("files"));
				
				for (Map<String,String> fileProps : missingFiles)
				{
					try
					{
						content.append("<li>").append(fileProps.get(IFile.URI));
					}
					catch (Exception ee)
					{}
					
					logLimit--;
					
					if (logLimit <= 0)
						break;
					
					LogService.log(">> cmf.file no longer exists. sub" + space.get(ISpace.SUBJECT) + ", file:" + fileProps.get(IFile.URI) + ", sid:" + spaceid + ", fid:" + fileProps.get(IFile.FILEID), Level.WARNING);
					
					// deleteFile removes the row, logs and send-completed state; addDeletedFile
					// then leaves markers for members only if the space syncs deletes.
					deleteFile(spaceid, fileProps.get(IFile.FILEID));
					
					//LOGGING TO LET RECIPIENTS KNOW ITS REMOVED
					addDeletedFile(spaceid, fileProps.get(IFile.FILEID));
					
					spaceReceiveStateChanged = true;
					
					xmlFiles.append(XMLUtil.xmlStartTag("file"));
					
					xmlFiles.append(XMLUtil.xmlTag(IFile.FILEID, fileProps.get(IFile.FILEID)));
					xmlFiles.append(XMLUtil.xmlTag(ISpace.SPACEID, spaceid));
					
					xmlFiles.append(XMLUtil.xmlEndTag("file"));
				}
				
				content.append("</ol></html>");	
				
				xmlFiles.append(XMLUtil.xmlEndTag("files"));
				
				//ADD THE SPACE TO SHOW USER
				service.getSpaceService().addSpace(spaceid, recvSpaceID, 
						"Courier", 
						"'" + space.get(ISpace.SUBJECT) + "' is missing files", 
						content.toString(), ISpace.SPACE_TYPE_RECEIVED, 
						new Date().getTime());
				
				// The space subject is substituted into the problem text shown to the user.
				EventService.publish(IEvent.EVENT.PROBLEM,"Some files in the message \"$SUBJECT\" could not be found.\nHave they been moved or unavailable?\nSee IN Bin for details.".replace("$SUBJECT", space.get(ISpace.SUBJECT)));
				
				// Every member, this device included if listed, gets the file-removed message and
				// a FILE_NOT_FOUND error record from this device; a failed send does not prevent
				// the error record.
				for (Map<String,String> allMember : allMembers)
				{
					try
					{
						//SEND MESSAGE ABOUT MISSING FILES TO TELL USERS
						service.getMessageService().sendMessage(allMember.get(IUser.USERID), allMember.get(IUser.DEVICEID), IMessage.MSG_SENDERFILEREMOVED, xmlFiles.toString());
					}
					catch (Exception ee)
					{}
					
					handleError(spaceid, null, service.getUserService().getSelfID(), service.getNetworkService().getSelfDeviceID(), allMember.get(IUser.USERID), allMember.get(IUser.DEVICEID), IErrors.CODE.FILE_NOT_FOUND.name(), xmlFiles.toString());
				}
				
				// Once this flag is "true" for the space, later runs no longer post the
				// missing-files state; it is set before the thread starts.
				String preferenceKey = UUID.nameUUIDFromBytes(("missingfilenotfnsent-" + spaceid).getBytes()).toString();
				
				if (service.getPreferencesService().getPref(preferenceKey, "false").equalsIgnoreCase("false"))
				{
					service.getPreferencesService().setPref(preferenceKey, "true");
					
					//REPORT MISSING FILES ONCE PER SPACE
					new Thread()
					{
						@Override
						public final void run() 
						{
							// Posted on a separate thread so a slow network post does not hold up
							// the caller; a failure is dropped.
							StringBuilder xmlObjFilesRemoved = new StringBuilder();
							
							xmlObjFilesRemoved.append(XMLUtil.xmlTag(IUser.USERID, service.getUserService().getSelfID()));
							xmlObjFilesRemoved.append(XMLUtil.xmlTag(ISpace.SPACEID, spaceid));
							xmlObjFilesRemoved.append(XMLUtil.xmlTag(IFile.STATUS, ISpace.SPACE_STATE_MISSING_FILES));
							
							try
							{
								service.getMessageService().postXMLMessage("ms", xmlObjFilesRemoved.toString());
							}
							catch (Exception ex)
							{}
						}
					}.start();
				}
				
				//RECALCULATE THE SPACE PROPERTIES
				for (Map<String, String> missingFile : missingFiles)
					files.remove(missingFile);
				
				// Published only if the loop above actually deleted at least one file.
				if (spaceReceiveStateChanged)
					EventService.publishNow(IEvent.EVENT.SPACECHANGED, ISpace.SPACE_TYPE_SENT);
			}
		}
		catch (Exception ee)
		{
			
		}
		
		// Returns the caller's own list; missing entries have been removed from it and the others
		// refreshed in place, and after an exception it is returned as far as it got.
		return files;
	}

	@Override
	public final boolean doesFileExist(Map<String, String> fileProps) 
	{
		try
		{
			// A null URI throws in the File constructor and is treated as not existing.
			File file = new File(fileProps.get(IFile.URI));
			
			if (file.exists() && file.length() > 0)
				return true;
		}
		catch (Exception ex)
		{}

		return false;
	}

	@Override
	public final int getFilesCount(String spaceid)
	{
		int filesCount = 0;
		
		// Reads the count stored in the space's options instead of counting rows; missing options,
		// a missing key or a non-numeric value all give 0.
		Map<String,String> spaceOptions = service.getSpaceService().getSpaceOptions(spaceid);
		
		try
		{
			if (spaceOptions != null)
				filesCount = Integer.parseInt(spaceOptions.get(IFile.FILESCOUNT));
			
		}
		catch (Exception ee)
		{
		}
		
		return filesCount;
	}

	/**
	 * Same as getFilesCount.
	 */
	@Override
	@Deprecated
	public final int getFilesCountTotal(String spaceid)
	{
		return getFilesCount(spaceid);
	}	
	
	/**
	 * Queues of finished transfers keyed by sender user id (xfer.from). The map is concurrent, but
	 * every read or change of a queue happens while synchronized on the map itself.
	 */
	final Map<String, LinkedList<Xfer>> pendingXfers = new ConcurrentHashMap<String, LinkedList<Xfer>>();
	
	//BUFFERS PER SENDER; FLUSHES AT 10 OR FOR WEB TRANSFERS AND FAILED SENDS
	private void bufferXferForUsage(Xfer xfer)
	{
		synchronized (pendingXfers)
		{
			// The first transfer from a sender creates its queue; with the lock held, no other
			// thread can create a second queue for the same sender.
			LinkedList<Xfer> q = pendingXfers.get(xfer.from);
			
			if (q == null)
			{
				q = new LinkedList<Xfer>();
				pendingXfers.put(xfer.from, q);
			}
			
			q.add(xfer);
			
			// Flushes at ten queued transfers for this sender, or at once for web pickups, web
			// drops and failed sends. The lock is held here, but flushUsageBuffer only starts a
			// thread, so the network post does not run under it.
			if (q.size() >= 10 || xfer.getIsWebPickup() || xfer.getIsWebDrop() || xfer.status == IFile.FILE_STATUS_SEND_FAILED)
				flushUsageBuffer();
		}
	}

	/**
	 * Makes sure only one flush thread runs at a time; a flush requested while one is running
	 * returns at once, and its entries wait for a later trigger.
	 */
	private AtomicBoolean flushing = new AtomicBoolean(false);
	
	@Override
	public final void flushUsageBuffer()
	{
		// compareAndSet makes checking and claiming the flag a single step, so two callers cannot
		// both start a thread.
		if (!flushing.compareAndSet(false, true))
			return;
		
		Thread t = new Thread()
		{
			@Override
			public final void run()
			{
				try 
				{
					long nowTime = System.currentTimeMillis();
					
					Collection<String> sentUserBatch = new HashSet<String>();

					int flushCount = 0;
					
					for (String userid : pendingXfers.keySet())
					{
						StringBuilder sb = new StringBuilder();
						
						sb.append(XMLUtil.xmlTag(IUser.USERID, service.getUserService().getSelfID()));
						
						// The queue size is read once under the lock; transfers added after that
						// wait for the next flush. Removing index 0 each time keeps the order in
						// which they arrived.
						List<Xfer> xfers = pendingXfers.get(userid);
						
						int count;
						synchronized (pendingXfers)
						{
							count = xfers.size();
						}
						
						for (int i =0; i< count; i++)
						{
							try
							{
								Xfer xfer;
								synchronized (pendingXfers)
								{
									xfer = xfers.remove(0);
								}
								
								sb.append(XMLUtil.xmlStartTag("file"));
								
								try
								{
									// For a web drop the remote contact sent the file, so its IP
									// goes in FROMIP and this device's IP in TOIP; otherwise the
									// two are swapped.
									if (xfer.getIsWebDrop())
									{
										sb.append(XMLUtil.xmlTag(IUser.FROM, xfer.from));
										sb.append(XMLUtil.xmlTag(IUser.DEVICEIDFROM, xfer.fromDeviceID));
										sb.append(XMLUtil.xmlTag(IUser.FROMIP, xfer.contactIP));
										
										sb.append(XMLUtil.xmlTag(IUser.TO, xfer.to));
										sb.append(XMLUtil.xmlTag(IUser.DEVICEIDTO, xfer.toDeviceID));
										sb.append(XMLUtil.xmlTag(IUser.TOIP, service.getNetworkService().getSelfExternalIP()));
									}
									else
									{
										sb.append(XMLUtil.xmlTag(IUser.FROM, xfer.from));
										sb.append(XMLUtil.xmlTag(IUser.DEVICEIDFROM, xfer.fromDeviceID));
										sb.append(XMLUtil.xmlTag(IUser.FROMIP, service.getNetworkService().getSelfExternalIP()));
										
										sb.append(XMLUtil.xmlTag(IUser.TO, xfer.to));
										sb.append(XMLUtil.xmlTag(IUser.DEVICEIDTO, xfer.toDeviceID));
										sb.append(XMLUtil.xmlTag(IUser.TOIP, xfer.contactIP));
									}
									
									sb.append(XMLUtil.xmlTag(IUser.WP, Boolean.toString(xfer.getIsWebPickup())));
									sb.append(XMLUtil.xmlTag(IUser.WD, Boolean.toString(xfer.getIsWebDrop())));
									sb.append(XMLUtil.xmlTag(IUser.BW, Integer.toString(xfer.getKbPerSecondNet())));
									sb.append(XMLUtil.xmlTag(IUser.TIMETAKEN.toString(), Double.toString(xfer.getTimeTaken())));
									sb.append(XMLUtil.xmlTag(IUser.TOCLIENT, xfer.contactClient));
									sb.append(XMLUtil.xmlTag(IUser.ENCRYPTED, Boolean.toString(xfer.isEncrypted())));
									// The reported size is only this session's bytes, so resumed
									// transfers are not counted twice.
									sb.append(XMLUtil.xmlTag(IFile.SIZE, Long.toString(xfer.getXferedSession())));
									sb.append(XMLUtil.xmlTag(IFile.FILENAME, xfer.filename));
									sb.append(XMLUtil.xmlTag(IFile.FILEID, xfer.fileid));
									sb.append(XMLUtil.xmlTag(IFile.STATUS, Byte.toString(xfer.status)));
									sb.append(XMLUtil.xmlTag(ISpace.SPACEID, xfer.spaceid));
									sb.append(XMLUtil.xmlTag(ISpace.SUBJECT, xfer.subject));

									flushCount++;		
								}
								catch (Exception ee)
								{}
								
								sb.append(XMLUtil.xmlEndTag("file"));
							}
							catch (Exception ee)
							{}
						}
						
						sentUserBatch.add(userid);
						
						if (flushCount > 0)
						{
							try
							{
								// The server's reply updates login data unless this install runs
								// as a private-cloud client.
								String responseXML = service.getMessageService().postXMLMessage("u", sb.toString());
								
								if (!service.getPrivateCloudService().isClient())
									service.getUserService().updateLoginData(responseXML);
							}
							catch (Exception ee)
							{
							}
						}
					}
				}
				catch (Exception ee)
				{
					
				}
				finally
				{
					// The flag is cleared in finally so a failed flush cannot block all later
					// flushes.
					flushing.set(false);
				}
			}
		};
		
		// Minimum priority keeps usage reporting from competing with transfers.
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	@Override
	public final void addXferLog(String spaceid, String fileid, byte status, String fromUser, String fromDeviceID, String fromIP, String toUser, String toDeviceID, String toIP, Date timeSent, long size, int bytesPerSec, String filename, String uri, String subject, long sizeCompressed) 
	{
		service.getPersistenceService().getXferLogService().addXferLog(spaceid, fileid, status, fromUser, fromDeviceID, fromIP, toUser, toDeviceID, toIP, timeSent, size, bytesPerSec, filename, uri, subject, sizeCompressed);
	}

	private final static String getDataUsageKey(Calendar nowCalendar, String userid, String deviceID, byte status)
	{
		// Calendar.MONTH is zero-based and the year follows with no separator, so the third month
		// gives "2" and then the four-digit year; user and device ids are also joined with no
		// separator before the status byte.
		return IPreferences.DATA_USAGE_ + nowCalendar.get(Calendar.MONTH) + nowCalendar.get(Calendar.YEAR) + "_" + userid + deviceID + "_" +status;
	}
	
	private void addMonthlyDataUsage(String userID, String deviceID, long size, byte status)
	{
		try
		{
			// Usage is always charged to the current month, so getMonthlyDataUsage must be given a
			// Calendar in the same month to read it back.
			Calendar nowCalendar = Calendar.getInstance();

			String dataUsageCountKey =  getDataUsageKey(nowCalendar, userID, deviceID, status);
				
			service.getUsageService().addUsage(dataUsageCountKey, size);
		}
		catch (Exception ee)
		{
		}
	}
	
	@Override
	public final long getMonthlyDataUsage(String userid, String deviceid, Calendar cal, byte status) 
	{
		long dataUsage = 0;
		
		try
		{
			String dataUsageCountKey =  getDataUsageKey(cal, userid, deviceid, status);
		
			// The usage value is cast to long; an unknown key or any failure leaves 0.
			dataUsage = (long) service.getUsageService().getUsage(dataUsageCountKey);
		}
		catch (Exception ee)
		{
		}
		
		return dataUsage;
	}

	@Override
	public final List<Map<String,String>> getMonthlyDataUsage(Calendar cal)
	{
		List<Map<String,String>> dataUsages = new LinkedList<Map<String,String>>();
				
		try
		{
			// Contact devices come first and this device is appended, so the returned list must
			// accept additions; devices with zero usage in both directions are left out.
			List<Map<String, String>> allDevices = service.getContactsService().getDevices(true);
			
			allDevices.add(service.getContactsService().getDevice(service.getUserService().getSelfID(), service.getNetworkService().getSelfDeviceID()));
			
			for (Map<String, String> deviceProps : allDevices)
			{
				try
				{	
					String userid = deviceProps.get(IUser.USERID);
					String deviceid = deviceProps.get(IUser.DEVICEID);
					
					long dataUsageSent = getMonthlyDataUsage(userid, deviceid, cal, IFile.FILE_STATUS_SENT);
					long dataUsageRcvd = getMonthlyDataUsage(userid, deviceid, cal, IFile.FILE_STATUS_RECEIVED);
					
					if (dataUsageSent > 0 || dataUsageRcvd > 0)
					{
						Map<String,String> dataUsage = new HashMap<String,String>();
						
						dataUsage.put(IUser.USERID, userid);
						dataUsage.put(IUser.DEVICEID, deviceid);
						dataUsage.put(IPreferences.DATA_USAGE_+IFile.FILE_STATUS_SENT, Long.toString(dataUsageSent));
						dataUsage.put(IPreferences.DATA_USAGE_+IFile.FILE_STATUS_RECEIVED, Long.toString(dataUsageRcvd));
						// SIZE holds the sum of both directions; for example, 300 bytes sent and
						// 200 received give 500.
						dataUsage.put(IFile.SIZE, Long.toString(dataUsageRcvd + dataUsageSent));
						// Per-device monthly limits are copied as stored, so they may be null when
						// a device has none.
						dataUsage.put(IPreferences.DATA_IN_MAXUSAGE_PERMONTH, service.getContactsService().getDeviceProperty(userid, deviceid, IPreferences.DATA_IN_MAXUSAGE_PERMONTH));
						dataUsage.put(IPreferences.DATA_OUT_MAXUSAGE_PERMONTH, service.getContactsService().getDeviceProperty(userid, deviceid, IPreferences.DATA_OUT_MAXUSAGE_PERMONTH));
						
						dataUsages.add(dataUsage);
					}
				}
				catch (Exception ee)
				{
				}
			}
		}
		catch (Exception ee)
		{}
		
		return dataUsages;
	}
	
	@Override
	public final int getXfersLogsCount(String spaceid, byte status)
	{
		return service.getPersistenceService().getXferLogService().getXfersLogsCount(spaceid, status);
	}
	
	@Override
	public final int getXfersLogsCount(String spaceid, String userid, String deviceid, byte status)
	{
		return service.getPersistenceService().getXferLogService().getXfersLogsCount(spaceid, userid, deviceid, status);
	}

	@Override
	public final IPagedResult getXferLogs(String spaceid, String myUserId, String myDeviceId, 
			Date timeSentAfter, Date timeSentBefore, byte status, 
			String orderBy, boolean asc, int pageSize) throws Exception 
	{
		return service.getPersistenceService().getXferLogService().getXferLogs(spaceid, myUserId, myDeviceId, timeSentAfter, timeSentBefore, status, orderBy, asc, pageSize);
	}

	@Override
	public final List<Map<String,String>> getXferLogs(byte status, String userid, Date xferDateAfter, Date xferDateBefore)
	{
		List<Map<String,String>> logs = service.getPersistenceService().getXferLogService().getXferLogs(status, userid, xferDateAfter, xferDateBefore);
		try
		{
			//ADD THE FIRST NAME OF EACH USER
			for (Map<String,String> log : logs)
				log.put(IUser.FNAME, service.getContactsService().getFirstName(log.get(IUser.USERID)));
		}
		catch (Exception ee)
		{
		}
		
		return logs;
	}
	
	@Override
	public final List<Map<String,String>> getXferLogs(String spaceid, byte status, String userid, Date xferDateAfter, Date xferDateBefore)
	{
		List<Map<String,String>> xferLogDetails = service.getPersistenceService().getXferLogService().getXferLogs(spaceid, status, userid, xferDateAfter, xferDateBefore);
	
		try
		{
			//ADD THE FIRST NAME OF EACH USER
			for (Map<String,String> log : xferLogDetails)
				log.put(IUser.FNAME, service.getContactsService().getFirstName(log.get(IUser.USERID)));
		}
		catch (Exception ee)
		{
		}
		
		return xferLogDetails;
	}
	
	@Override
	public final void deleteXferLogs(String spaceid) 
	{
		service.getPersistenceService().getXferLogService().deleteXferLogs(spaceid);
	}

	@Override
	public final void deleteXferLogs(String spaceid, String fileid) 
	{
		service.getPersistenceService().getXferLogService().deleteXferLogs(spaceid, fileid);
	}

	@Override
	public final void deleteXferLogs(String spaceid, String userid, String deviceid)
	{
		service.getPersistenceService().getXferLogService().deleteXferLogs(spaceid, userid, deviceid);
	}

	@Override
	public final boolean isAlreadyXfered(String spaceid, String fileid, String userid, String deviceid, byte status)
	{
		return service.getPersistenceService().getXferLogService().isAlreadyXfered(spaceid, fileid, userid, deviceid, status);
	}

	@Override
	public final boolean hasNextPendingReceive(String fromUserID, String fromDeviceID) 
	{
		return service.getPersistenceService().getFilesService().hasNextPendingReceive(fromUserID, fromDeviceID);
	}
	@Override
	public final boolean hasNextPendingReceive(String spaceid, String fromUserID, String fromDeviceID) 
	{
		return service.getPersistenceService().getFilesService().hasNextPendingReceive(spaceid, fromUserID, fromDeviceID);
	}
	@Override
	public final boolean hasNextPendingSend(String spaceid, String toUserID, String toDeviceID)
	{
		return service.getPersistenceService().getFilesService().hasNextPendingSend(spaceid, toUserID, toDeviceID);
	}

	@Override
	public final boolean hasNextPendingReceive(int channel, String fromUserID, String fromDeviceID)
	{
		return service.getPersistenceService().getFilesService().hasNextPendingReceive(channel, fromUserID, fromDeviceID);
	}
	
	@Override
	public final String getThumbnailsAsXML(List<File> filesInComment)
	{
		StringBuilder xml = new StringBuilder();
		
		xml.append(XMLUtil.xmlStartTag(IMessage.EMBEDDEDIMAGES));
		
		// Failed thumbnails still use up the allowance because the count goes down after every
		// file; see the note below.
		int maxImages = 5;
		
		for (File fileInComment : filesInComment)
		{
			try
			{
				// Thumbnails are requested at 100 by 100; catching Throwable means errors during
				// image creation, not only exceptions, just drop that file.
				byte[] thumbnail = service.getPlatformService().getThumbnailBytes(fileInComment, 100, 100);
				
				xml.append(XMLUtil.xmlStartTag(IMessage.IMAGE));					

				xml.append(XMLUtil.xmlTag(IMessage.CONTENT, new String((new Base64()).encode(thumbnail))));
				// NAME joins the path-based UUID and the bare file name, so same-named files in
				// different folders get different names.
				xml.append(XMLUtil.xmlTag("NAME", UUID.nameUUIDFromBytes(fileInComment.getAbsolutePath().getBytes()).toString() + fileInComment.getName()));
				
				xml.append(XMLUtil.xmlEndTag(IMessage.IMAGE));
			}
			catch (Throwable e)
			{}
			
			// The check happens after the image is appended, with a pre-decrement. Up to 5
			// thumbnails are emitted, and failed files still use up the allowance.
			if (--maxImages <= 0)//CAP THE NUMBER OF THUMBNAILS
				break;
		}
		
		xml.append(XMLUtil.xmlEndTag(IMessage.EMBEDDEDIMAGES));
		
		return xml.toString();
	}

	@Override
	public final void sendMessageFileRemoved(String spaceid, String fileid)
	{
		try
		{
			List<Map<String,String>> members = service.getSpaceService().getMembers(spaceid);
			
			// Each member gets its own copy of the same one-file XML; a failure for one member
			// does not stop the others.
			for (Map<String,String> member : members)
			{
				try
				{
					String userid = member.get(IUser.USERID);
					String deviceid = member.get(IUser.DEVICEID);
					
					StringBuilder sb = new StringBuilder();
					
					sb.append(XMLUtil.xmlStartTag("files"));
					sb.append(XMLUtil.xmlStartTag("file"));
					sb.append(XMLUtil.xmlTag(IFile.FILEID, fileid));
					sb.append(XMLUtil.xmlTag(ISpace.SPACEID, spaceid));
					sb.append(XMLUtil.xmlEndTag("file"));
					sb.append(XMLUtil.xmlEndTag("files"));
					
					service.getMessageService().sendMessage(userid, deviceid, IMessage.MSG_SENDERFILEREMOVED, sb.toString());
				}
				catch (Exception ee)
				{
				}
			}
		}
		catch (Exception ee)
		{
		}
	}

	@Override
	public final void deleteDeletedFiles(String spaceid)
	{
		service.getPersistenceService().getFilesService().deleteDeletedFiles(spaceid);
	}

	@Override
	public final List<Map<String, String>> getFoldersByParentURIID(String spaceid, String parentURIID) {
		return service.getPersistenceService().getFilesService().getFoldersByParentURIID(spaceid, parentURIID);
	}

	@Override
	public final IPagedResult getFilesByParentURIID(String spaceid, String parentURIID, int chunkSize) {
		return service.getPersistenceService().getFilesService().getFilesByParentURIID(spaceid, parentURIID, chunkSize);
	}

	@Override
	public final IPagedResult getFilesByStatus(String orderBy, boolean orderByAsc,
			byte status, long chunkSize) throws Exception 
	{
		return service.getPersistenceService().getFilesService().getFilesByStatus(orderBy, orderByAsc,status, chunkSize);
	}

	@Override
	public final IPagedResult getFilesByStatus(String orderBy, boolean orderByAsc, String spaceid,
			byte status, long pageSize) throws Exception 
	{
		return service.getPersistenceService().getFilesService().getFilesByStatus(orderBy, orderByAsc, spaceid, status, pageSize);
	}

	@Override
	public final IPagedResult getFilesByStatus(String spaceid,
			byte status, String userid, String deviceid, long pageSize) throws Exception 
	{
		return service.getPersistenceService().getFilesService().getFilesByStatus(spaceid, status, userid, deviceid, pageSize);
	}

	@Override
	public final boolean isPendingReceive(String spaceid, String fileid)
	{
		return service.getPersistenceService().getFilesService().isPendingReceive(spaceid, fileid);
	}
	
	@Override
	public final boolean isPendingSend(String fileid, String userid, String deviceid)
	{
		return service.getPersistenceService().getFilesService().isPendingSend(fileid, userid, deviceid);
	}
	
	@Override
	public final boolean isPendingSend(String spaceid, String fileid)
	{
		// True as soon as any member lacks a SENT log for the file; a space with no members gives
		// false.
		List<Map<String,String>> members = service.getSpaceService().getMembers(spaceid);
		
		boolean isPendingSend = false;
		
		for (Map<String,String> member : members)
		{
			if (!isAlreadyXfered(spaceid, fileid, member.get(IUser.USERID), member.get(IUser.DEVICEID), IFile.FILE_STATUS_SENT))
			{
				isPendingSend = true;
				break;
			}
		}
		
		return isPendingSend;
	}

	@Override
	public final IPagedResult getFilesByKeyword(String spaceid,
			String keyword, long chunkSize) 
			throws Exception {
			
		return service.getPersistenceService().getFilesService().getFilesByKeyword(spaceid, keyword, chunkSize);
	}
	
	@Override
	public final void handleError(String spaceid, String fileid, String from, String fromDeviceID, String to, String toDeviceID, String errorCode, String errorMessage)
	{
		try
		{
			// The error is stamped with the current time; if storing it fails, the details are
			// logged at SEVERE instead of thrown, so callers in failure paths never see a second
			// exception.
			service.getErrorsService().add(spaceid, fileid, from, fromDeviceID, to, toDeviceID, errorCode, errorMessage, System.currentTimeMillis());
		}
		catch (Exception ee)
		{
			LogService.log(">> Error processing error.from:" + from + "#" + fromDeviceID + ", to:" + to + "#" + toDeviceID + " error:" + errorCode + ", details:" + errorMessage + ", expn:" + ee.getMessage(), Level.SEVERE);
		}
	}
}
