/*
 * Brings the local install in line with a remote update site by comparing two digest files of
 * name=hash lines. The constructor locates the install directory and computes the sorted set of
 * changed names. applyUpdate then downloads each of them to a ".update" file, swaps it over the
 * original and relaunches the app, which exits the JVM. A static AtomicBoolean marks an update as
 * running, so new constructions, thread starts and applyUpdate calls return early while one is
 * under way.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.EventService;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.IOService;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.LogService;
import com.eldanex.core.service.IService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

public class Updater {
    private File installDir;
    private Collection<String> changedFiles;
    private boolean autoLogin = false;
    /**
     * Shared by all instances: applyUpdate sets it, and clears it again before returning normally.
     */
    private final static AtomicBoolean updateInProgress = new AtomicBoolean(false);
    private IService service;
    private Updater(IService s, boolean doAutoLogin){
        this.service = s;
        if(updateInProgress.get()){
            return;
        }
        this.autoLogin = doAutoLogin;
        // who am i
        try{
            // The install directory is searched in order: the folder holding this class's code
            // source, then the working directory, then the canonical current directory. The search
            // stops at the first folder containing the expected jar, and the last candidate is
            // used without checking for the jar.
            URL thisClass = Updater.class.getProtectionDomain()
                    .getCodeSource().getLocation();
            // The code-source URL is decoded as UTF-8 so that escapes such as %20 become real path
            // characters.
            String path = URLDecoder.decode(thisClass.getFile(), "UTF-8");
            installDir = new File(path).getParentFile();
            try{
                File jar = new File(installDir, "eldanex.jar");
                if(!jar.exists()){
                    installDir = new File(System.getProperty("user.dir"));
                    jar = new File(installDir, "eldanex.jar");
                    if(!jar.exists()) {
                        try
                        {
                            installDir = new File("").getCanonicalFile();
                            jar = new File(installDir, "eldanex.jar");
                        }
                        catch(Exception e)
                        {
                        }
                    }
                }
            }catch(Exception e){
            }
        }catch(Exception e){
            // If the code source cannot be read, the working directory is used directly.
            installDir = new File(System.getProperty("user.dir"));
        }
        // Computed once per instance. The version text file removed here never counts as changed,
        // so it is never downloaded or swapped.
        changedFiles = findChangedFiles();
        changedFiles.remove("getdown.txt");
    }

    private boolean hasPendingUpdates(){
        boolean hasPendingUpdates = false;
        // True only when at least one file changed and the auto-update preference, which defaults
        // to true, is on.
        if(!changedFiles.isEmpty() && service.getPreferencesService().getBooleanPref(IPreferences.DO_AUTO_UPDATES, true)){
            hasPendingUpdates = true;
        }
        return hasPendingUpdates;
    }

    public final void applyUpdate(boolean force){
        if(updateInProgress.get()){
            return;
        }
        updateInProgress.set(true);
        boolean auto_update_enabled = service.getPreferencesService().getBooleanPref(IPreferences.DO_AUTO_UPDATES, true);
        // Proceeds when auto update is on or force is set. Otherwise the user is notified and the
        // flag is cleared before returning.
        if(auto_update_enabled || force){
        }else{
            EventService.publish(IEvent.EVENT.NOTIFY, "<html>A new version is available.<br/>However, your settings do not allow auto update. Please update manually from <b>Manage>Profile</b></html>");
            LogService.log("not downloading updates because. prefs: " + service.getPreferencesService().getBooleanPref(IPreferences.DO_AUTO_UPDATES, true)
                    + ", force:" + force, Level.INFO);
            updateInProgress.set(false);
            return;
        }
        try{
            boolean downloaded = false;
            // Phase one downloads every changed name to "<name>.update" beside the original. Any
            // download failure jumps to the catch before a single original has been touched.
            for(String changedFile : changedFiles){
                File downloadedFile = new File(installDir, changedFile + ".update");
                FileOutputStream os = new FileOutputStream(downloadedFile);
                InputStream in = null;
                try{
                    URL u = new URL(UPDATE_URL + changedFile);
                    in = u.openStream();
                    IOService.writeStreamToStream(in, os);
                }finally{
                    if(in != null){
                        in.close();
                    }
                    os.close();
                }
                downloaded = true;
            }
            // Once anything has been downloaded, the auto-login choice is saved and the user
            // service is closed before files are replaced; failures in this step are ignored.
            if(downloaded){
                //save the autologin property
                try{

                    EldanexProperties.setProperty(IPreferences.AUTOLOGIN, Boolean.toString(autoLogin));
                    EldanexProperties.save();
                    service.getUserService().close();
                }catch(Throwable e){
                }
            }
            // swap the files.
            // Apply update
            boolean updated = false;
            // Phase two deletes each original and renames its ".update" file over it. When the
            // rename fails, it falls back to a byte copy and then deletes the ".update" file.
            for(String changedFile : changedFiles){
                File originalFile = new File(installDir, changedFile);
                if(originalFile.exists()){
                    originalFile.delete();
                }
                File updateFile = new File(installDir, changedFile + ".update");
                if(!updateFile.renameTo(originalFile)){
                    FileInputStream updateFileReader  = new FileInputStream(updateFile);
                    try{
                        FileOutputStream updatedFileWriter = new FileOutputStream(originalFile);
                        try{
                            IOService.writeStreamToStream(updateFileReader, updatedFileWriter);
                        }finally{
                            updatedFileWriter.close();
                        }
                    }finally{
                        updateFileReader.close();
                    }
                    updated = true;
                    updateFile.delete();
                }else{
                    updated = true;
                }
            }
            // After a swap the version file is deleted and relaunch exits the process. Code past
            // this block therefore runs only when nothing was swapped.
            if(updated){
                try{
                    //delete getdowntxt file
                    File versionFile = new File(installDir, "getdown.txt");
                    versionFile.delete();
                }catch(Exception e){
                }
                //relaunch the updated app
                this.relaunch();
            }
        }catch(Throwable e){
            LogService.log("update failed: " + e, Level.SEVERE);
            EventService.publish(IEvent.EVENT.NOTIFY, "<html>The update could not be completed.<br/>Please update manually from <b>Manage>Profile</b></html>");
        }
        updateInProgress.set(false);
    }

    /**
     * Runs applyUpdate on a minimum-priority background thread, unless an update is already marked
     * as running.
     */
    private void startUpdateThread(final boolean force){
        if(updateInProgress.get()){
            return;
        }
        Thread thread = new Thread(){
            @Override
            public final void run(){
                applyUpdate(force);
            }
        };
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * A missing or unreadable local digest counts as empty, so every remote entry is treated as
     * changed; an unreachable remote digest also counts as empty, so nothing is. For example,
     * local a=1,b=2 against remote a=1,b=3,c=4 gives {b, c}. Hashes compare ignoring case, names
     * that resolve outside the install directory are dropped, and the TreeSet keeps the names
     * sorted.
     */
    private Set<String> findChangedFiles(){
        Map<String, String> current = null;
        try{
            InputStream localDigest = new FileInputStream(new File(installDir, "digest.txt"));
            current = parseDigest(localDigest);
            localDigest.close();
        }catch(Exception e){
            current = new HashMap<String, String>();
        }
        Map<String, String> newest = null;
        try{
            InputStream remoteDigest = new URL(UPDATE_URL + "digest.txt").openStream();
            newest = parseDigest(remoteDigest);
            remoteDigest.close();
        }catch(Exception e){
            newest = new HashMap<String, String>();
        }
        Set<String> changed = new TreeSet<String>();
        for(String key : newest.keySet()){
            if(!isInsideInstallDir(key)){
                continue;
            }
            if(!current.containsKey(key) || !current.get(key).equalsIgnoreCase(newest.get(key))){
                changed.add(key);
            }
        }
        return changed;
    }

    /**
     * Both paths are resolved canonically, and the target must start with the base plus a
     * separator. So "../x", "" or "." is rejected while "lib/a.jar" passes; any resolution error
     * also yields false.
     */
    private boolean isInsideInstallDir(String name){
        try{
            String base = installDir.getCanonicalPath();
            String target = new File(installDir, name).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        }catch(Exception e){
            return false;
        }
    }

    private static final String UPDATE_URL = "https://updates.example/downloads/5.0/";

    /**
     * Reads lines until readLine returns an empty array, strips every space and splits on "=". For
     * example, "lib/a.jar = ABC" maps lib/a.jar to ABC. A line with nothing after "=" throws,
     * which ends parsing but keeps the entries read so far.
     */
    private static Map<String, String> parseDigest(InputStream is){
        Map<String, String> digest = new HashMap<String, String>();
        try{
            byte[] line;
            while((line = IOService.readLine(is)).length > 0){
                String l = new String(line);

                l = l.replace(" ", "");
                String[] parts = l.split("=");
                digest.put(parts[0], parts[1]);
            }
        }catch(Exception e){
        }
        return digest;
    }

    /**
     * The default is a Windows "cmd /c start" of the launcher inside the install directory. On
     * Linux the launcher sits one level up, and on macOS it sits under MacOS one level up.
     */
    private String getRelaunchCommand(){
        String command = "cmd /c start " + installDir.getAbsolutePath() + "\\Eldanex";
        String osName = System.getProperty("os.name").toLowerCase();
        if(osName.contains("linux")){
            command = installDir.getParentFile().getAbsolutePath()
                    + "/Eldanex";
        }else if(osName.contains("mac") || osName.contains("osx")){
            command = installDir.getParentFile().getAbsolutePath()
                    + "/MacOS/Eldanex";
        }
        return command;
    }

    /**
     * The Windows string is split into an argument array with an empty quoted title, so start
     * treats the path as the program: "cmd /c start C:\app\X" becomes [cmd, /c, start, "",
     * C:\app\X]. If exec throws, a forced-logout event asks the user to restart. The process exits
     * in every case.
     */
    private void relaunch(){
        try{
            String command = getRelaunchCommand();
            String winPrefix = "cmd /c start ";
            String[] cmdArray = command.startsWith(winPrefix)
                    ? new String[]{"cmd", "/c", "start", "\"\"", command.substring(winPrefix.length())}
                    : new String[]{command};
            Runtime.getRuntime().exec(cmdArray);
        }catch(Throwable t){
            EventService.publish(IEvent.EVENT.FORCELOGOUT, "Eldanex was updated. Please restart it.");
        }finally{
            System.exit(0);
        }
    }
}
