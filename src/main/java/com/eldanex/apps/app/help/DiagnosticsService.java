/*
 * Declares the diagnostics checks the help screen runs, each answering one connectivity or access
 * question.
 */
package com.eldanex.apps.app.help;

import java.io.File;

public interface DiagnosticsService {

    boolean isInternetAvailable();

    boolean hasValidLicense();

    boolean checkFileSystemAccess(boolean deleteFileAfter);

    File createDiagnosticsFile();

    boolean canSendFiles();

    boolean canReceiveFiles();
    
    void sendTestMessages(String spaceId);
}
