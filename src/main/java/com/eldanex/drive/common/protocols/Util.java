/*
 * Static helpers that turn file-service results into XML fragments for a share's folder and file
 * views. Folders and files are fetched by space id and parent id, then ordered with getComparator,
 * and each entry map is written key by key through XMLUtil.xmlTag. getFilesAsXML walks an
 * IPagedResult to one requested page and then calls getTotalFileExistCount, which rewinds that
 * same pager, counts the existing files on all pages and rewinds it again. A missing thumbnail is
 * generated at 320 by 240.
 */
package com.eldanex.drive.common.protocols;

import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.IFile;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.NoNextPageException;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IService;
import com.eldanex.drive.common.service.IPreferences;
import com.eldanex.drive.common.service.IShare;
import com.eldanex.drive.common.service.IShareService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Util {

	
	public static String getFoldersAsXML(String spaceid, String folderid, Map<String, String> space, String sortType, IService service) {
        List<Map<String, String>> folders = service.getFilesService().getFoldersByParentURIID(spaceid, folderid);
        Collections.sort(folders, getComparator(sortType));
    	StringBuilder sb = new StringBuilder();
    	sb.append("<folders>");
    	for(Map<String, String> file : folders) {
    		try {
    			// A folder without NAME gets the last path segment of its URI, written into the
    			// map itself, so URI /data/a/Reports gives NAME Reports.
    			if(!file.containsKey("NAME")) {
    				file.put("NAME", new File(file.get(IFile.URI)).getName());
    			}
    			sb.append("<folder>");
    			for(String key : file.keySet()) {
    				sb.append(XMLUtil.xmlTag(key, file.get(key)));
    			}
    			sb.append("</folder>");
			} catch (Exception ex) {
			}
    	}
    	sb.append("</folders>");
    	return sb.toString();
	}

    /**
     * Counts the entries whose file exists across all pages. The offset is set to 0, pages are
     * read until NoNextPageException, and the offset is set back to 0 so the pager starts over for
     * its next user. For example, pages of 10, 10 and 3 entries with two missing files yield 21.
     */
    public static int getTotalFileExistCount(IPagedResult pr, IService service) {
		int count = 0;
		pr.setOffset(0l);
		while (true) {
			List<Map<String, String>> files = new ArrayList<Map<String,String>>();
			try {
				files = pr.next();
			} catch (NoNextPageException ex) {
				for(Map<String, String> file : files) {
					if(service.getFilesService().doesFileExist(file)) {
						count++;
					}
				}
				break;
			}
			for(Map<String, String> file : files) {
				if(service.getFilesService().doesFileExist(file)) {
					count++;
				}
			}
		}
		pr.setOffset(0l);
		return count;
	}

  public static String getFilesAsXML(String spaceid,String folderid, Long pg_no, boolean isMobile, String sortType, IService service) {
	    
		StringBuilder sb = new StringBuilder();
		sb.append("<files>");
        IPagedResult pr = null; 
		if(isMobile) 
			pr = service.getFilesService().getFilesByParentURIID(spaceid, folderid, IShare.SHARE_FILE_MOBILE_PG_SIZE);
		else
			pr = service.getFilesService().getFilesByParentURIID(spaceid, folderid, IShare.SHARE_FILE_PG_SIZE);
		pr.setOffset(0l);
		if(pr != null) {
			try {
				// Pages 1 to pg_no are read in turn and only page pg_no is written. With pg_no 3
				// and a page size of 10, entries 1 to 20 are read and skipped. If the pager runs
				// out first, the loop stops and no file is written.
				for (long i = 1; i <= pg_no; i++) {
					try {
						List<Map<String, String>> page = pr.next();
						// Sorting applies within one page after the pager has picked its entries,
						// so the order never spans pages.
						Collections.sort(page,getComparator(sortType));
						if(i == pg_no) {
							for(Map<String, String> file : page) {
								if(!service.getFilesService().doesFileExist(file)) {
									continue;
								}
								sb.append("<file>");
								for(String key : file.keySet()) {
									sb.append(XMLUtil.xmlTag(key, file.get(key)));
								}
								service.getFilesService().getFile(spaceid, (String)file.get(IFile.FILEID));
								try {
									File f = new File(file.get(IFile.URI));
								    File thumbnail_file = DownloadService.getThumbnailFile(new File((String) service.getFilesService().getFile(spaceid, (String) file.get(IFile.FILEID)).get(IFile.URI)));
								    // HASTHUMBNAIL is written only when a non-empty thumbnail is
								    // already on disk; otherwise one is created and this response
								    // carries no tag for it.
								    if(thumbnail_file.exists() && thumbnail_file.length() > 0) {
								    	sb.append(XMLUtil.xmlTag(IPreferences.HASTHUMBNAIL, "true"));
								    } else {
								       service.getPlatformService().createThumbnail(f, thumbnail_file, 320, 240);
								     }
								} catch (Exception ex) {}
								sb.append("</file>");
							}
						}
					} catch (NoNextPageException e) {
						break;
					}
				}
			} catch (Exception ex) {}
		}
		sb.append("</files>");
  		sb.append("<filecount>");
		// The count runs after the page is built because it rewinds the pager to offset 0.
		long total = getTotalFileExistCount(pr, service);
		sb.append(total);
		sb.append("</filecount>");
		return sb.toString();
	}

/**
 * Every given map is written as a file element, with no existence check and no sorting; an empty
 * list gives an empty files element.
 */
public static String getXMLforFilesList(List<Map<String, String>> files) {
		
		StringBuilder sb = new StringBuilder();
		sb.append("<files>");
		for(Map<String, String> file : files) {
			sb.append("<file>");
			for(String key : file.keySet()) {
				sb.append(XMLUtil.xmlTag(key, file.get(key)));
			}
			sb.append("</file>");
		}
		sb.append("</files>");
		
		return sb.toString();
	}
	
	/**
	 * The choice ignores case. By name compares getFileName results with the case-sensitive
	 * String.compareTo. Last-modified puts the larger MODIFIED number first. Default treats every
	 * pair as equal, so the stable Collections.sort keeps the incoming order. Any other value
	 * leaves the result null.
	 */
	public static Comparator getComparator(String sortType) {

		Comparator<Map<String, String>> comparator = null;
		
		if(sortType.equalsIgnoreCase(IShare.FILE_VIEW_SORT_BY_NAME)) {
			comparator = new Comparator<Map<String, String>>() {
				
			    @Override
			    public int compare(Map<String,String> o1,Map<String, String> o2) {
			        try {
			        	String fileName1 = getFileName(o1) ;
			           	String fileName2 = getFileName(o2)  ;

						return fileName1.compareTo(fileName2);
			        } catch (Exception ex) {
			            // A comparison that throws, for example on a missing name, counts as
			            // equal.
			            return 0;                     
			        }
			    }

           };
	} else if (sortType.equalsIgnoreCase(IShare.FILE_VIEW_SORT_BY_LAST_MODIFIED)) {
		comparator = new Comparator<Map<String, String>>() {
			
		    @Override
		    public int compare(Map<String,String> o1,Map<String, String> o2) {
		        try {
		        	Long o1_lastModified = Long.parseLong(o1.get(IFile.MODIFIED));
		        	Long o2_lastModified = Long.parseLong(o2.get(IFile.MODIFIED));
					// The arguments are swapped to put the newest first: MODIFIED 200 against 100
					// gives a positive result, so the 200 entry sorts ahead.
					return Long.compare(o2_lastModified, o1_lastModified);
		        } catch (Exception ex) {
		            return 0;                     
		        }
		    }

        };
	} else if (sortType.equalsIgnoreCase(IShare.FILE_VIEW_SORT_BY_DEFAULT)) {
		comparator = new Comparator<Map<String, String>>() {
			@Override
			public int compare(Map<String,String> o1,Map<String, String> o2) {
				return 0;
			}
           };
	}
		
		return comparator;
	}

	/**
	 * Takes NAME when that key is present, otherwise FILENAME, and keeps the text after the last
	 * slash. So a/b/c.txt gives c.txt, and docs/ gives docs because split drops trailing empty
	 * strings.
	 */
	public static String getFileName(Map<String,String> file) {
		String file_name = "";
		if(file.containsKey("NAME")) {
			file_name = file.get("NAME").toString();
		} else {
			file_name = file.get(IFile.FILENAME).toString();
		}
		if(file_name.contains("/")) {
			String []file_names = file_name.split("/");
			file_name = file_names[file_names.length - 1];
		}
		return file_name;
	}

	public static void generateThumbnailForFile(IShareService shareService, File f) {
        try {
        	File thumbnail_file = DownloadService.getThumbnailFile(f);

            // A non-empty thumbnail that already exists is kept, so repeated calls don't
            // regenerate it. Any failure is swallowed.
            if(thumbnail_file.exists() && thumbnail_file.length() > 0)
            	return;
        	shareService.getCoreService().getPlatformService().createThumbnail(f, thumbnail_file, 320, 240);
        } catch (Exception ex) {
        	
        }
	}

}
