/*
 * Builds and owns the client services for one signed-in session, and hands itself to each service
 * it creates so they can reach one another through its getters. Each public constructor first runs
 * the shared private setup (directories, network, private cloud, messages). It then creates the
 * user service from credentials that are passed directly, read from an access file or taken from
 * an auth map, opens persistence with those credentials, and creates the download and preference
 * services. initServices must run next: it builds the remaining services, applies the throttle
 * settings and starts them in order. logout tears everything down once, guarded by a flag, and
 * nulls the service references so later getters return null.
 */
package com.eldanex.core.impl;

import com.eldanex.base.http.IHttpService;
import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.EventService;
import com.eldanex.base.service.IErrors;
import com.eldanex.base.service.IPlatformService;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.IVersion;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.PreferencesService;
import com.eldanex.base.service.SchedulerService;
import com.eldanex.base.service.TransfersService;
import com.eldanex.base.util.ErrorException;
import com.eldanex.base.util.Xfer;
import com.eldanex.core.persistence.IPersistenceService;
import com.eldanex.core.service.IChatService;
import com.eldanex.core.service.ICommentsService;
import com.eldanex.core.service.IContactsService;
import com.eldanex.core.service.IConversationService;
import com.eldanex.core.service.IDownloadService;
import com.eldanex.core.service.IErrorsService;
import com.eldanex.core.service.IFileService;
import com.eldanex.core.service.IFileTransferService;
import com.eldanex.core.service.ILicenseService;
import com.eldanex.core.service.IMessageService;
import com.eldanex.core.service.INetworkService;
import com.eldanex.core.service.IPreferencesService;
import com.eldanex.core.service.IPrivateCloudService;
import com.eldanex.core.service.IReportService;
import com.eldanex.core.service.IService;
import com.eldanex.core.service.ISpaceService;
import com.eldanex.core.service.ISyncService;
import com.eldanex.core.service.IUsageService;
import com.eldanex.core.service.IUserService;

import java.io.File;
import java.util.Map;
import java.util.logging.Level;

public class CoreService implements IService {
    /**
     * Service references are package-visible and filled in two stages. The constructors set
     * persistence, platform, network, private cloud, message, user, download and preferences;
     * initServices sets the rest, so those getters return null until it has run.
     */
    IPersistenceService persistenceService;
    ISpaceService spaceService;
    IUserService userService;
    IMessageService messageService;
    IFileService filesService;
    IPreferencesService preferencesService;
    IPrivateCloudService privateCloudService;
    ICommentsService commentsService;
    IContactsService contactsService;
    IConversationService conversationService;
    ISyncService syncService;
    ILicenseService licenseService;
    IDownloadService downloadService;
    IFileTransferService fileTransferService;
    INetworkService networkService;
    IUsageService usageService;
    IReportService reportService;
    IChatService chatService;
    IHttpService httpService;
    IErrorsService errorsService;
    private IPlatformService platformService;

    /**
     * Set at the end of logout or logout1, after which a repeated call only logs and returns
     * without touching the now-null services.
     */
    private boolean isLoggedOut = false;


    /**
     * shared setup used by the public constructors.
     */
    private CoreService(IPersistenceService persistenceService, IPlatformService platformService){
        this.platformService = platformService;
        this.persistenceService = persistenceService;
        // The download directories are set before any service is created, and the network, private
        // cloud and message services exist before a public constructor continues; the access-file
        // constructor immediately asks privateCloudService to read the file.
        DownloadService.setSystemDirectory(platformService.getSystemDir());
        // The data directory comes from the stored download-path preference, with the platform's
        // data directory passed as the default.
        DownloadService.setDataDirectory(new File(PreferencesService.getPref(IPreferences.DOWNLOADPATH, 
        		platformService.getDataDir().getAbsolutePath())));
        networkService = new NetworkManager(this);
        privateCloudService = new PrivateCloudServiceImpl(this);
        messageService = new MessageServiceImpl(this);
        String deviceType = EldanexProperties.getProperty(IUser.DEVICETYPE);
        if(deviceType == null || deviceType.isEmpty()){
            deviceType = IUser.DEVICETYPE_DESKTOP;
        }

    }
    
    /**
     * login using userId and password
     * @param userId
     * @param password
     * @throws Exception
     */
    public CoreService(String userId, String password, IPersistenceService persistenceService, IPlatformService platformService) throws Exception{
        this(persistenceService, platformService);

        // The user service is created from the plain credentials, and persistence.init later
        // receives the same userId and password. The download and preference services are created
        // only after persistence.init returns.
        userService = new FieldValidator(this, userId, password);
        // An absent or empty device-type property falls back to the desktop device type; the same
        // rule is repeated in each constructor.
        String deviceType = EldanexProperties.getProperty(IUser.DEVICETYPE);
        if(deviceType == null || deviceType.isEmpty()){
            deviceType = IUser.DEVICETYPE_DESKTOP;
        }
        userService.setDeviceType(deviceType);      
        persistenceService.init(userId, password);
        downloadService = new DownloadServiceImpl(this);
        preferencesService = new PreferencesManager(this);
    }

    
    /**
     *  pc file constructor.
     * @param accessFile
     * @throws Exception
     */
    public CoreService(File accessFile, IPersistenceService persistenceService, IPlatformService platformService) throws Exception{
        this(persistenceService, platformService);
        // privateCloudService already exists from the shared setup and reads the file's key/value
        // properties here. A null or empty map rejects the file with PC_FILE_INVALID in the else
        // branch.
        Map<String, String> accessFileProps = privateCloudService.getAccessFileProperties(accessFile);
        if(accessFileProps != null && !accessFileProps.isEmpty()){
            try{
                // Any failure while creating the conf directory or moving the file is only logged.
                // Login then continues from the file's properties either way.
                File confDir = DownloadService.getConfDir();
                if(confDir != null){
                    if(!confDir.exists()){
                        confDir.mkdirs();
                    }
                }
                // pcfile first records the file where it currently is, so the property is still
                // valid when the file already sits in the conf directory or the move below does
                // not complete.
                EldanexProperties.setProperty("pcfile", accessFile.getAbsolutePath());
                //move access file to conf dir.
                if(!accessFile.getAbsoluteFile().getParentFile().getAbsolutePath().equalsIgnoreCase(confDir.getAbsolutePath())){
                    File newPCFile = new File(confDir, accessFile.getName());
                    if(newPCFile.exists()){
                        newPCFile.delete();
                    }
                    if(!accessFile.renameTo(newPCFile)){
                        newPCFile = accessFile;
                    }
                    EldanexProperties.setProperty("pcfile", newPCFile.getAbsolutePath());
                    // Account, user and device ids from the access file are written to the
                    // properties only in this moved-file branch.
                    EldanexProperties.setProperty(IUser.ACCOUNTID, accessFileProps.get(IUser.ACCOUNTID));
                    EldanexProperties.setProperty(IUser.USERID,  accessFileProps.get(IUser.USERID));
                    EldanexProperties.setProperty(IUser.DEVICEID,  accessFileProps.get(IUser.DEVICEID));
                    EldanexProperties.save();
                }
            }catch(Exception e){
                LogService.log("access file move failed, err:" + e.getMessage(), Level.SEVERE);
            }
            // Saved again outside the branch so the pcfile property is persisted even when no move
            // was needed.
            EldanexProperties.save();
            // The credentials come from the access file's properties, not from the caller.
            String userId = accessFileProps.get(IUser.USERID);
            String password = accessFileProps.get(IUser.PASSWORD);
            userService = new FieldValidator(this, userId, password);
            String deviceType = EldanexProperties.getProperty(IUser.DEVICETYPE);
            if(deviceType == null || deviceType.isEmpty()){
                deviceType = IUser.DEVICETYPE_DESKTOP;
            }
            userService.setDeviceType(deviceType);          
            persistenceService.init(userId, password);
            downloadService = new DownloadServiceImpl(this);
            preferencesService = new PreferencesManager(this);
            //load access file.
            privateCloudService.loadAccessFile(new File(EldanexProperties.getProperty("pcfile")));
        }else{
            throw new ErrorException(IErrors.CODE.PC_FILE_INVALID, "Check file is valid: " + accessFile.getAbsolutePath(), null);
        }
    }

    
    /**
     * login using userId and p/w.
     * @param serverAddr
     * @param authProps
     * @throws Exception
     */
    public CoreService(String serverAddr, Map<String, String> authProps, IPersistenceService persistenceService, IPlatformService platformService) throws Exception{
        this(persistenceService, platformService);

        String userId = authProps.get(IUser.USERID);
        String password = authProps.get(IUser.PASSWORD);
        // Unlike the other constructors, this one also passes the server address and the whole
        // auth map to the user service.
        userService = new FieldValidator(this, userId, password, serverAddr, authProps);
        String deviceType = EldanexProperties.getProperty(IUser.DEVICETYPE);
        if(deviceType == null || deviceType.isEmpty()){
            deviceType = IUser.DEVICETYPE_DESKTOP;
        }
        userService.setDeviceType(deviceType);
        
        persistenceService.init(userId, password);
        downloadService = new DownloadServiceImpl(this);
        preferencesService = new PreferencesManager(this);
        //set access properties
        for(String key : authProps.keySet()){
        	preferencesService.setPref(key, authProps.get(key));
        }
    }

    @Override
    public void initServices() throws Exception{
        // A failure to start the HTTP server is logged, and initialisation continues without it.
        try{
            networkService.startHTTP();
        }catch(Exception e){
            LogService.log("http server not started, err:" + e.getMessage(), Level.SEVERE);
        }
        // Each service receives this instance. All of them are constructed before any of the init
        // calls further down run.
        commentsService = new CommentService(this);
        conversationService = new ConversationService(this);
        spaceService = new SpaceServiceImpl(this);
        syncService = new RuleSync(this);
        licenseService = new LicenseServiceImpl(this);
        filesService = new FileServiceImpl(this);
        fileTransferService = new FileTransferServiceImpl(this);
        usageService = new UsageServiceImpl(this);
        // A failure while building the chat service is swallowed, which leaves chatService null
        // for callers of getChatService.
        try{
            chatService = new ChatServiceImpl(this);
        }catch(Exception e){
        }
        contactsService = new ContactsServiceImpl(this);
        reportService = new ReportService(this);
        httpService = new CoreHttpService(this);
        errorsService = new PersistedErrorsService(this);
        // Throttling is turned on only when it is enabled and the stored speed parses to a
        // positive int. For example, enabled with speed "500" calls setThrottle(true, 500), while
        // "0" or "-1" (the default when no speed is stored) disables it and rewrites both prefs to
        // false and -1.
        try{
            boolean isThrottleEnabled = preferencesService
                    .getBooleanPref(IPreferences.THROTTLE_ENABLED, false);
            if (isThrottleEnabled) {
                int max = Integer.parseInt(preferencesService.getPref(
                        IPreferences.THROTTLE_SPEED, "-1"));
                if (max > 0) {
                    Xfer.setThrottle(true, max);
                } else {
                    Xfer.setThrottle(false, 0);
                    preferencesService.setPref(IPreferences.THROTTLE_ENABLED, "false");
                    preferencesService.setPref(IPreferences.THROTTLE_SPEED, "-1");
                }
            } else {
                Xfer.setThrottle(false, 0);
                preferencesService.setPref(IPreferences.THROTTLE_ENABLED,
                        "false");
                preferencesService.setPref(IPreferences.THROTTLE_SPEED,
                        "-1");
            }
        }catch(Exception e){
            Xfer.setThrottle(false, 0);
            preferencesService.setPref(IPreferences.THROTTLE_ENABLED,
                    "false");
            preferencesService.setPref(IPreferences.THROTTLE_SPEED,
                    "-1");
        }

        // Start-up runs the event service, then user, files and finally the sync rules, all after
        // every service object above exists.
        EventService.init();
        userService.init();
        filesService.init();
        syncService.initRules();
        // In either private-cloud role the receive policy is forced to OVERWRITE after the inits,
        // replacing any stored value.
        if(privateCloudService.isClient() || privateCloudService.isServer()){
        	//force overwrite any validation setting
        	preferencesService.setPref("RECEIVEPOLICY", IVersion.RECEIVEFILEEXISTPOLICY.OVERWRITE.name());
        }
        // Errors from the platform's post-login hook are ignored, so initialisation still
        // completes.
        try{
            platformService.postLogin();
        }catch(Exception e){
        }
    }

    /**
     * Each shutdown step sits in its own try, so one failure does not stop the rest. The order is
     * files, platform pre-logout, scheduler, transfers, sync, HTTP server, user, events, messages,
     * persistence, platform post-logout and then the log. Because the method is synchronized and
     * the flag is checked first, repeated or concurrent calls run the teardown only once.
     */
    @Override
    public synchronized void logout() {
        if(isLoggedOut){
            LogService.log("already logged out", Level.SEVERE);
            return;
        }
        try{
            filesService.close();
        }catch(Exception e){
        }
        try{
            platformService.preLogout();
        }catch(Exception e){
        }
        // The scheduler, event and message closes catch Throwable rather than Exception, so even
        // Errors are swallowed there.
        try{
            SchedulerService.getInstance().close();
        }catch(Throwable e){
        }
        try{
            TransfersService.getInstance().stop();
        }catch(Exception e){
        }
        try{
            syncService.close();
        }catch(Exception e){
        }
        try{
            networkService.stopHTTP();
        }catch(Exception e){
        }
        try{
            userService.close();
        }catch(Exception e){
        }
        try{
            EventService.close();
        }catch(Throwable e){
        }
        try{
            messageService.close();
        }catch(Throwable e){
        }
        // Persistence closes only after every service above it has been closed.
        try{
            persistenceService.close();
        }catch(Exception e){
        }
        try{
            platformService.postLogout();
        }catch(Exception e){
        }
        // Written before LogService.close so that the final message still reaches the log.
        LogService.log("logout.DONE", Level.WARNING);
        try{
            LogService.close();
        }catch(Exception e){}
        // Dropping the references makes the getters return null from here on.
        spaceService = null;
        errorsService = null;
        userService = null;
        messageService = null;
        filesService = null;
        persistenceService = null;
        preferencesService = null;
        privateCloudService = null;
        commentsService = null;
        contactsService = null;
        conversationService = null;
        syncService = null;
        licenseService = null;
        downloadService = null;
        fileTransferService = null;
        networkService = null;
        usageService = null;
        reportService = null;
        platformService = null;
        chatService = null;
        httpService = null;
        isLoggedOut = true;
    }


    /**
     * Runs the same guarded teardown in the same order as logout but writes no final logout.DONE
     * line. The flag it sets also makes a later logout return early.
     */
    public synchronized void logout1() {
        if(isLoggedOut){
            LogService.log("already logged out", Level.SEVERE);
            return;
        }
        try{
            filesService.close();
        }catch(Exception e){
        }
        try{
            platformService.preLogout();
        }catch(Exception e){
        }
        try{
            SchedulerService.getInstance().close();
        }catch(Throwable e){
        }
        try{
            TransfersService.getInstance().stop();
        }catch(Exception e){
        }
        try{
            syncService.close();
        }catch(Exception e){
        }
        try{
            networkService.stopHTTP();
        }catch(Exception e){
        }
        try{
            userService.close();
        }catch(Exception e){
        }
        try{
            EventService.close();
        }catch(Throwable e){
        }
        try{
            messageService.close();
        }catch(Throwable e){
        }
        try{
            persistenceService.close();
        }catch(Exception e){
        }
        try{
            platformService.postLogout();
        }catch(Exception e){
        }
        try{
            LogService.close();
        }catch(Exception e){}
        spaceService = null;
        userService = null;
        messageService = null;
        filesService = null;
        persistenceService = null;
        preferencesService = null;
        privateCloudService = null;
        commentsService = null;
        contactsService = null;
        conversationService = null;
        syncService = null;
        licenseService = null;
        downloadService = null;
        fileTransferService = null;
        networkService = null;
        usageService = null;
        reportService = null;
        platformService = null;
        chatService = null;
        httpService = null;
        isLoggedOut = true;
    }
    
    /**
     * The getters return the current reference without checks: the services built in initServices
     * are null before it runs, and the fields nulled by logout are null afterwards.
     */
    @Override
    public ISpaceService getSpaceService(){
        return this.spaceService;
    }

    @Override
    public IUserService getUserService(){
        return this.userService;
    }

    @Override
    public IMessageService getMessageService(){
        return this.messageService;
    }

    @Override
    public IFileService getFilesService(){
        return this.filesService;
    }

    @Override
    public IPersistenceService getPersistenceService(){
        return persistenceService;
    }

    @Override
    public IPreferencesService getPreferencesService(){
        return this.preferencesService;
    }

    @Override
    public IPrivateCloudService getPrivateCloudService(){
        return privateCloudService;
    }

    @Override
    public ICommentsService getCommentsService(){
        return commentsService;
    }

    @Override
    public IContactsService getContactsService(){
        return contactsService;
    }

    @Override
    public IConversationService getConversationService(){
        return conversationService;
    }

    @Override
    public ISyncService getSyncService(){
        return syncService;
    }

    @Override
    public ILicenseService getLicenseService(){
        return licenseService;
    }

    @Override
    public IDownloadService getDownloadService(){
        return downloadService;
    }

    @Override
    public IFileTransferService getFileTransferService(){
        return fileTransferService;
    }

    @Override
    public INetworkService getNetworkService(){
        return networkService;
    }

    @Override
    public IUsageService getUsageService(){
        return usageService;
    }

    @Override
    public IReportService getReportService(){
        return reportService;
    }

    @Override
    public IPlatformService getPlatformService(){
        return platformService;
    }

    @Override
    public IChatService getChatService() {
        return chatService;
    }

    @Override
    public IHttpService getHttpService() {
        return httpService;
    }

    @Override
    public IErrorsService getErrorsService(){
        return errorsService;
    }

    @Override
    public File getLogFile() {
        // Delegates to LogService by a fixed name and reads none of the service fields.
        return LogService.getLogFile("eldanex");
    }
}
