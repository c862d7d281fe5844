/*
 * Runs the local half of the help screen's diagnostics. Each check probes one resource and answers
 * with a boolean: network reachability, remaining license data, a file written into the download
 * directory, an HTTP upload and an HTTP download. Exceptions are logged or swallowed instead of
 * thrown. canSendFiles first calls checkFileSystemAccess and then createDiagnosticsFile, so an
 * upload only starts once the download directory has passed the write test. The upload and
 * download checks time their transfers and store a Kbps figure in preferences, where the help
 * screen reads it later, and sendTestMessages posts a file built by the same createDiagnosticsFile
 * path into a chat space.
 */
package com.eldanex.apps.app.help;

import com.eldanex.apps.DesktopApp;
import com.eldanex.base.service.ChatMessage;
import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.FileService;
import com.eldanex.base.service.IOService;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.service.PreferencesService;
import com.eldanex.base.util.NumberUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public final class DiagnosticsLocalService implements DiagnosticsService {

    /**
     * Delegates to NetworkService; any exception is logged as severe and reported as no
     * connection, so callers only ever see true or false.
     */
    @Override
    public boolean isInternetAvailable() {
        boolean isAvailable = false;
        try {
            isAvailable = NetworkService.isInternetAvailable1();
        } catch (Exception e) {
            LogService.log("expn. failed isServerAvailable,msg:" + e.getMessage(), Level.SEVERE);
        }
        return isAvailable;
    }

    /**
     * A license counts as valid only while remaining data is positive; zero or a negative balance
     * both report false.
     */
    @Override
    public boolean hasValidLicense() {
        long remainingBytes = DesktopApp.getService().getLicenseService().getLicenseRemainingData();
        if (remainingBytes <= 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reports whether a scratch file in the download directory can be filled past 100000 bytes.
     * Any exception, including a failed create, is swallowed and leaves the result false. Passing
     * false for deleteFileAfter leaves the file on disk.
     */
    @Override
    public boolean checkFileSystemAccess(boolean deleteFileAfter) {
        boolean isAccessible = false;
        try {
            File dataDirectory = DesktopApp.getService().getDownloadService().getDownloadDir();
            if (!dataDirectory.isDirectory()) {
                //download directory is not usable
                LogService.log("Data directory was not set to a directory", Level.SEVERE);
            } else {
                // The name is selfID_deviceID_diagnostics.txt, so repeated runs on one device
                // reuse the same file.
                File file = new File(dataDirectory.getAbsolutePath(), DesktopApp.getService().getUserService()
                    .getSelfID() + "_" + DesktopApp.getService().getNetworkService().getSelfDeviceID()
                    + "_" + "diagnostics" + ".txt");
                //if file doesnt exists, then create it
                if (!file.exists()) {
                    file.createNewFile();
                }
                if (file.canWrite() && file.canRead()) {
                    long sizeLimit = 100000;
                    String idsToInsert = DesktopApp.getService().getUserService().getSelfID() + "\t"
                        + DesktopApp.getService().getNetworkService().getSelfDeviceID() + "\n";
                    // FileWriter without an append flag truncates earlier content, so each run
                    // starts from an empty file.
                    FileWriter fw = new FileWriter(file.getAbsolutePath());
                    // Keeps appending the ID line until the size reported on disk passes the
                    // limit; roughly 100000 bytes divided by the line length gives the number of
                    // copies.
                    while (file.length() <= sizeLimit) {
                        fw.append(idsToInsert);
                    }
                    fw.close();
                    isAccessible = true;
                }
                // Deletion happens whether or not the write test passed, as long as the directory
                // check did.
                if (deleteFileAfter == true) {
                    file.delete();
                }
            }
        } catch (Exception e) {
        }
        return isAccessible;
    }

    /**
     * Builds a temp file holding one tab-separated ID line followed by 102400 random characters,
     * the payload used by the upload test and the test messages. On any failure it logs and
     * returns null, so callers get no file.
     */
    @Override
    public File createDiagnosticsFile() {
        try {
            long sizeLimit = 1024 * 100;
            String userId = DesktopApp.getService().getUserService().getSelfID();
            String deviceId = DesktopApp.getService().getNetworkService().getSelfDeviceID();
            File file = File.createTempFile(userId + "_" + deviceId + "_" + "diagnostics", ".txt");
            //ids followed by random data
            String idsToInsert = userId + "\t" + deviceId + "\n";
            String datatoWrite = idsToInsert + IOService.getRandomString(((int)sizeLimit));
            IOService.writeStringToFile(datatoWrite, file);
            return file;
        } catch (Exception e) {
            LogService.log("DiagnosticsLocalService.getDiagnosticsFile() failed", Level.SEVERE);
        }
        return null;
    }

    /**
     * Uploads a fresh diagnostics file by chunked POST and passes only on HTTP 200. The
     * file-system check must pass first; otherwise no request is made and false is returned.
     */
    @Override
    public boolean canSendFiles() {
        boolean isAccessible = false;
        boolean canAccessFileSystem = checkFileSystemAccess(false);
        if (canAccessFileSystem) {
            File file = null;
            FileInputStream fis = null;
            HttpURLConnection conn = null;
            try {
                file = createDiagnosticsFile();
                fis = new FileInputStream(file);
                StringBuilder uploadUrl = new StringBuilder();
                // The base comes from the DIAGNOSTICSURL property with a built-in default, and the
                // user and device IDs travel as query parameters.
                uploadUrl.append(EldanexProperties.getProperty("DIAGNOSTICSURL", "https://www.transferly.example") + "/b4/");
                uploadUrl.append("senddiagnostics?");
                uploadUrl.append(IUser.USERID + "=" + DesktopApp.getService().getUserService().getSelfID());
                uploadUrl.append("&");
                uploadUrl.append(IUser.DEVICEID + "=" + DesktopApp.getService().getNetworkService().getSelfDeviceID());

                //measure to get speed for the upload
                double startTime = System.nanoTime();
                // Timing started before the connection was opened, so connection setup and the
                // wait for the response code both count toward the measured speed.
                conn = NetworkService.createHttpConnection(uploadUrl.toString(),
                    "POST", new HashMap<>());
                // A chunk length of 0 lets HttpURLConnection pick its default chunk size, so the
                // body streams without a known length up front.
                conn.setChunkedStreamingMode(0);
                OutputStream os = conn.getOutputStream();
                IOService.writeStreamToStream(fis, os);
                os.flush();
                os.close();

                // Reading the response code completes the request; any status other than 200
                // leaves the result false but still records a speed.
                int code = conn.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    isAccessible = true;
                }
                fis.close();

                //cleanup
                FileService.deleteFile(file);
                conn.disconnect();

                //convert to Kbps
                double speed = calculateSpeed(startTime, System.nanoTime(), 1024 * 100);
                // The speed always assumes 102400 bytes were sent, whatever the file's real size;
                // calculateSpeed does the conversion.
                PreferencesService.setPref("PREFERENCE_DIAGNOSTIC_UPLOAD_SPEED", Double.toString(speed));
            } catch (Exception e) {
                LogService.log("Expn. failed to check send file,msg:" + e.getMessage(), Level.SEVERE);
            } finally {
                // The finally block repeats the cleanup so that an exception mid-upload still
                // closes the stream, drops the connection and removes the temp file.
                closeQuietly(fis);
                if (conn != null) {
                    conn.disconnect();
                }
                if (file != null && file.exists()) {
                    file.delete();
                }
            }
        }
        return isAccessible;
    }

    /**
     * Downloads from the receivediagnostics endpoint into a temp file and passes when more than
     * 60000 bytes arrived. Exceptions are logged and return false, including error statuses, for
     * which getInputStream throws.
     */
    @Override
    public boolean canReceiveFiles() {
        boolean isAccessible = false;
        HttpURLConnection conn = null;
        InputStream is = null;
        FileOutputStream fos = null;
        File tempFile = null;
        try {
        StringBuilder downloadUrl = new StringBuilder();
        downloadUrl.append(EldanexProperties.getProperty("DIAGNOSTICSURL", "https://www.transferly.example") + "/b4/");
        downloadUrl.append("receivediagnostics?");
        downloadUrl.append(IUser.USERID + "=" + DesktopApp.getService().getUserService().getSelfID());
        downloadUrl.append("&");
        downloadUrl.append(IUser.DEVICEID + "=" + DesktopApp.getService().getNetworkService().getSelfDeviceID());
            //measure to get speed for the download
            double startTime = System.nanoTime();
            conn = NetworkService.createHttpConnection(downloadUrl.toString(),
                "GET", new HashMap<>());
            is = conn.getInputStream();
            tempFile = File.createTempFile(DesktopApp.getService()
                    .getUserService().getSelfID() + "_" + DesktopApp.getService().getNetworkService().getSelfDeviceID()
                    + "_diagnostics", ".txt");
            fos = new FileOutputStream(tempFile);
            IOService.writeStreamToStream(is, fos);
            
            //enough data has arrived
            if (tempFile.length() > 60000L) {
                isAccessible = true;
            }
            //close the streams
            fos.close();
            is.close();
            
            //delete the created temp file
            FileService.deleteFile(tempFile);
            
            //convert to Kbps
            double speed = calculateSpeed(startTime, System.nanoTime(), 1024 * 100);
            // As with the upload, the speed uses a fixed 102400 bytes rather than the downloaded
            // size, and it is stored only when no exception occurred before this point.
            PreferencesService.setPref("PREFERENCE_DIAGNOSTIC_DOWNLOAD_SPEED", Double.toString(speed));
        } catch (Exception e) {
            LogService.log("Expn. check file receive failed,msg:" + e.getMessage(), Level.SEVERE);
        } finally {
            closeQuietly(fos);
            closeQuietly(is);
            if (conn != null) {
                conn.disconnect();
            }
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
        }
        return isAccessible;
    }
    
    /**
     * Adds two messages from this user and device to the given space: a plain text one and one
     * carrying a fresh diagnostics file. The contact test expects these two plus the contact's
     * two, four in all. The file comes from the app's registered help service, and any failure is
     * printed and ends the method, so the first message may exist without the second.
     */
    @Override
    public void sendTestMessages(String spaceId) {
        try {
            ChatMessage cm1 = new ChatMessage(spaceId, new NumberUtil().getUniqueId(), DesktopApp.getService().getUserService()
                .getSelfID(), DesktopApp.getService().getNetworkService().getSelfDeviceID(), "Diagnostics test",
                (byte) 1, null, null, System.currentTimeMillis());
            DesktopApp.getService().getChatService().addMessage(cm1);
            
            File diagnosticsFile = DesktopApp.getHelpService().createDiagnosticsFile();
            ChatMessage cm2 = new ChatMessage(spaceId, new NumberUtil().getUniqueId(), DesktopApp.getService().getUserService()
                .getSelfID(), DesktopApp.getService().getNetworkService().getSelfDeviceID(), "", (byte) 1,
                diagnosticsFile, FileService
                .getFILEID(diagnosticsFile, ""), System.currentTimeMillis());
            DesktopApp.getService().getChatService().addMessage(cm2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a byte count and a nanoTime interval into kilobits per second by taking bytes per
     * second, times 8, divided by 1024. For 102400 bytes over one second (a diff of 1e9 ns):
     * 102400 × 1e9 / 1e9 = 102400, × 8 = 819200, / 1024 = 800.
     */
    private double calculateSpeed(double start, double end, double kiloBytes) {
        double diff = end-start;
        double nanoPerSecond = TimeUnit.SECONDS.toNanos(1);
        double time = (kiloBytes*nanoPerSecond)/(diff);
        return roundToInt((time*8.0)/1024);
    }

    /**
     * Null-safe close; any exception from close is dropped so cleanup can continue.
     */
    private static void closeQuietly(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
                // already closed or not closable; nothing more to do
            }
        }
    }

    /**
     * Math.round gives a long and intValue keeps its low 32 bits; for example, 799.6 becomes 800.
     */
    private static int roundToInt(final double value) {
        int result = 0;
        try {
            Long roundedLong = Math.round(value);
            int roundedInt = roundedLong.intValue();
            result = roundedInt;
        } catch (Exception e) {
            result = (int) value;
        }
        return result;
    }
}
