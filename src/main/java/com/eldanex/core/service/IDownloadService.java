/*
 * Declares how download locations are resolved: a file or folder for a user, space and parent uri,
 * a default folder, and a settable download directory.
 */
package com.eldanex.core.service;

import java.io.File;

public interface IDownloadService {

        public File getDownloadFileForUser(String userid, String spaceid, String parenturi, String name);

        public File getDownloadSpaceFolder(String userid, String spaceid, String parenturi);
        
        public File getDefaultDownloadFolder(String userid, String spaceid, String parenturi);
        
        public void setDownloadLocation(String destdir) throws Exception;

        public File getDownloadDir();
        
        public String getDownloadSpaceFolderExample();
}
