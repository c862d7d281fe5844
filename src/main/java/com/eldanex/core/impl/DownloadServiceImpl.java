package com.eldanex.core.impl;

import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.IDownload;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.ISpace;
import com.eldanex.core.service.IDownloadService;
import com.eldanex.core.service.IService;

import java.io.File;

/**
 * Where received files go: a space's own folder on this device, else under DownloadService's data
 * folder, one folder per space, laid out by the DOWNLOAD_FOLDER_ALGO preference (an index into
 * IDownload.folderAlgorithmStrings) below the user's own id when DOWNLOAD_FOLDER_INC_SELFID is set.
 */
public class DownloadServiceImpl implements IDownloadService {

	private final IService service;

	public DownloadServiceImpl(IService service) {
		this.service = service;
	}

	/**
	 * Every caller passes (owner, subject, spaceid). A space with its own folder on this device
	 * (SOURCEFOLDER: a sync rule's or share's folder) answers that folder.
	 */
	@Override
	public File getDownloadSpaceFolder(String owner, String subject, String spaceid) {
		String own = service.getSpaceService().getSpaceOption(spaceid, ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER);
		if (own != null && !own.isEmpty())
			return new File(own);
		boolean incSelfId = IDownload.DOWNLOAD_FOLDER_INC_SELFID_DEFAULT;
		int algo = IDownload.DOWNLOAD_FOLDER_ALGO_DEFAULT;
		try {
			incSelfId = service.getPreferencesService().getBooleanPref(IDownload.DOWNLOAD_FOLDER_INC_SELFID, incSelfId);
			algo = Integer.parseInt(service.getPreferencesService().getPref(IDownload.DOWNLOAD_FOLDER_ALGO, Integer.toString(algo)));
		} catch (Exception e) {
		}
		return layout(getDownloadDir(), incSelfId ? folderName(service.getUserService().getSelfID()) : null,
				folderName(owner), folderName(subject), folderName(spaceid), algo);
	}

	/**
	 * The folders of each layout, 0 to 5: sender/subject - id, sender/subject, sender,
	 * subject - id, subject, none.
	 */
	static File layout(File base, String self, String sender, String subject, String id, int algo) {
		File f = self == null ? base : new File(base, self);
		switch (algo) {
		case 0:
			return new File(new File(f, sender), subject + " - " + id);
		case 1:
			return new File(new File(f, sender), subject);
		case 2:
			return new File(f, sender);
		case 3:
			return new File(f, subject + " - " + id);
		case 4:
			return new File(f, subject);
		default:
			return f;
		}
	}

	/**
	 * A name usable as one folder: characters that separate or are not allowed in paths become
	 * "_".
	 */
	private static String folderName(String name) {
		String s = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
		return s.isEmpty() || s.equals(".") || s.equals("..") ? "_" : s;
	}

	/**
	 * The one caller passes (subject, sender, filename, spaceid); filename may hold a relative
	 * path.
	 */
	@Override
	public File getDownloadFileForUser(String subject, String userid, String filename, String spaceid) {
		File file = new File(getDownloadSpaceFolder(userid, subject, spaceid), filename);
		file.getParentFile().mkdirs();
		return file;
	}

	/**
	 * The folder of the default layout, whatever the preferences say.
	 */
	@Override
	public File getDefaultDownloadFolder(String owner, String subject, String spaceid) {
		return layout(getDownloadDir(), folderName(service.getUserService().getSelfID()), folderName(owner),
				folderName(subject), folderName(spaceid), IDownload.DOWNLOAD_FOLDER_ALGO_DEFAULT);
	}

	@Override
	public void setDownloadLocation(String destdir) throws Exception {
		File f = new File(destdir);
		if (!f.isDirectory())
			throw new Exception("Download location does not exist");

		EldanexProperties.setProperty(IPreferences.DOWNLOADPATH, destdir);
		EldanexProperties.save();
		DownloadService.setDataDirectory(f);
	}

	@Override
	public File getDownloadDir() {
		return DownloadService.getDataDir();
	}

	/**
	 * The path the current layout gives, with the layout's labels for the names.
	 */
	@Override
	public String getDownloadSpaceFolderExample() {
		boolean incSelfId = service.getPreferencesService().getBooleanPref(IDownload.DOWNLOAD_FOLDER_INC_SELFID,
				IDownload.DOWNLOAD_FOLDER_INC_SELFID_DEFAULT);
		int algo = IDownload.DOWNLOAD_FOLDER_ALGO_DEFAULT;
		try {
			algo = Integer.parseInt(service.getPreferencesService().getPref(IDownload.DOWNLOAD_FOLDER_ALGO, Integer.toString(algo)));
		} catch (NumberFormatException e) {
		}
		return layout(getDownloadDir(), incSelfId ? service.getUserService().getSelfID() : null, "Sender Id", "Subject",
				"Id", algo).getAbsolutePath();
	}
}
