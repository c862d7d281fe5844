/*
 * Wires together one set of service objects for a logged-in user and hands them out through
 * getters. The constructor opens the persistence layer with the user's credentials, then creates
 * each service and passes it this instance, so services can reach one another through the getters.
 * It then starts the event service and the file service. Other code calls logout to tear
 * everything down in a fixed order. Each teardown step has its own try/catch, so one failure does
 * not stop the steps after it.
 */
package com.eldanex.core.impl;

import com.eldanex.base.http.IHttpService;
import com.eldanex.base.service.EventService;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IPlatformService;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.service.SchedulerService;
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

public class EldanexServiceLite implements IService{
    
    /**
     * If persistence init throws, the constructor throws before any service is created, so no
     * partly wired instance is returned. The services are built in the listed order, and each one
     * receives this object while later fields are still null.
     */
    public EldanexServiceLite(String userid, String password,IPersistenceService ppd,IPlatformService platformService) throws Exception{   
        this.platformService=platformService;
        this.persistenceService=ppd;
        ppd.init(userid, password);
        networkService    = new NetworkManager(this);
        messageService    = new MessageServiceImpl(this);
        contactsService   = new ContactsServiceImpl(this);
        privateCloudService = new PrivateCloudServiceImpl(this);
        usageService      = new UsageServiceImpl(this);
        downloadService   = new DownloadServiceImpl(this);
        preferencesService = new PreferencesManager(this);
        userService       = new FieldValidator(this,userid,password);
        spaceService      = new SpaceServiceImpl(this);
        syncService       = new RuleSync(this);
        licenseService    = new LicenseServiceImpl(this);
        filesService      = new FileServiceImpl(this);
        fileTransferService=new FileTransferServiceImpl(this);
        chatService       = new ChatServiceImpl(this);
        httpService         = new CoreHttpService(this);
        // Both init calls come after every service field is assigned, so anything the file service
        // reaches through this instance's getters is already set.
        EventService.init();
        filesService.init();
    }
    
    /**
     * Service references returned by the getters below. They have package visibility, so classes
     * in this package can read them directly.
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
    ISyncService syncService;
    IMessageService messagesService;
    ILicenseService licenseService;
    IDownloadService downloadService;
    IFileTransferService fileTransferService;
    INetworkService networkService;
    IUsageService usageService;
    IReportService reportService;
    IChatService chatService;
    IHttpService httpService;
    
    
       
    @Override
    public IPreferencesService getPreferencesService() {
        return preferencesService;
    }

    @Override
    public void initServices() throws Exception {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    
    @Override
    public ISpaceService getSpaceService() {
        return spaceService;
    }

    @Override
    public IUserService getUserService() {
        return userService;
    }

    @Override
    public IMessageService getMessageService() {
        return messageService;
    }

    @Override
    public IFileService getFilesService() {
        return filesService;
    }

    @Override
    public IPrivateCloudService getPrivateCloudService() {
        return privateCloudService;
    }

    @Override
    public IContactsService getContactsService() {
        return contactsService;
    }

    @Override
    public IDownloadService getDownloadService() {
        return downloadService;
    }

    @Override
    public INetworkService getNetworkService() {
        return networkService;
    }

    @Override
    public IUsageService getUsageService() {
        return usageService;
    }

    @Override
    public ISyncService getSyncService() {
        return syncService;
    }

    @Override
    public ILicenseService getLicenseService() {
        return licenseService;
    }

    @Override
    public IFileTransferService getFileTransferService() {
        return fileTransferService;
    }

    @Override
    public ICommentsService getCommentsService() {
        throw new UnsupportedOperationException("Not supported yet."); 
    }
    
    
    /**
     * The only final service field; it is set once from the constructor argument.
     */
    private final IPlatformService platformService;
    @Override
    public IReportService getReportService() {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    public IPlatformService getPlatformService() {
        return platformService;
    }

    @Override
    public IPersistenceService getPersistenceService() {
        return persistenceService;
    }

    @Override
    public IChatService getChatService() {
        return chatService;
    }

    /**
     * Callback whose handleEvent ignores every key and object it is given.
     */
    private ICallback callback=new ICallback(){
        @Override
        public final void handleEvent(Object key,Object o) {
            
        }
    };

    /**
     * Teardown order: files, scheduler, platform pre-logout hook, network, user, events,
     * persistence, then platform post-logout. Each exception is swallowed, so later steps still
     * run after a failure.
     */
    @Override
    public void logout() {
        
         // Files are closed while the scheduler, network and persistence are still open.
         try{filesService.close();}catch(Exception e){}
         // scheduler
         try{SchedulerService.getInstance().close();}catch(Exception e){}
         
         // The platform hook runs after files and the scheduler are closed, but before the
         // network, user, event and persistence services shut down.
         try{platformService.preLogout();}catch(Exception e){}
         
         // network service close
         try{NetworkService.close();}catch(Exception e){}
         // Both the static NetworkService and this instance's network service are stopped; the
         // HTTP side is stopped second.
         try{networkService.stopHTTP();}catch(Exception e){}
        
         
         // user service
         try{userService.close();}catch(Exception e){}
         
         // event service
         try{EventService.close();}catch(Exception e){}
         
         //persistence service
         try{persistenceService.close();}catch(Exception e){}
         
         // Runs last, after persistence has been closed, so the hook sees every service already
         // shut down.
         try{platformService.postLogout();}catch(Exception e){}
    }

    @Override
    public IHttpService getHttpService() {
        return httpService;
    }

    @Override
    public File getLogFile() {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    public IErrorsService getErrorsService() {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    public IConversationService getConversationService() {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

   
    
}
