/*
 * Entry-point service class layered on CoreService. Every override here only calls the superclass,
 * so behaviour and any exceptions come from CoreService. The three constructors mirror
 * CoreService's, starting a core from a user id and password, from a File, or from a url with a
 * property map, each with the same persistence and platform services. Accessors return the core's
 * chat, contacts, space, file, sync, license and other sub-services.
 */
package com.eldanex.core.service;

import com.eldanex.base.service.IPlatformService;
import com.eldanex.core.impl.CoreService;
import com.eldanex.core.persistence.IPersistenceService;

import java.io.File;
import java.util.Map;

public class Eldanex extends CoreService {

    /**
     * Passes uid and pwd with both services straight to CoreService; any exception it raises
     * propagates to the caller.
     */
    public Eldanex(String uid, String pwd, IPersistenceService persistenceService, IPlatformService platformService) throws Exception {
        super(uid, pwd, persistenceService, platformService);
    }

    /**
     * Builds from a File argument; how it is read is decided by CoreService.
     */
    public Eldanex(File pcfile, IPersistenceService persistenceService, IPlatformService platformService) throws Exception {
        super(pcfile, persistenceService, platformService);
    }

    /**
     * Builds from a url and a property map; both are passed through unchanged.
     */
    public Eldanex(String url, Map<String, String> props, IPersistenceService persistenceService, IPlatformService platformService) throws Exception {
        super(url, props, persistenceService, platformService);
    }

    /**
     * Only calls super, so subclasses of this class still reach CoreService's service setup.
     */
    @Override
    public void initServices() throws Exception {
        super.initServices();
    }

    @Override
    public void logout() {
        // Delegates directly; nothing is cleaned up here beyond what CoreService does.
        super.logout();
    }

    @Override
    public IChatService getChatService() {
        return super.getChatService();
    }

    @Override
    public IContactsService getContactsService() {
        return super.getContactsService();
    }

    @Override
    public ISpaceService getSpaceService() {
        return super.getSpaceService();
    }

    @Override
    public IDownloadService getDownloadService() {
        return super.getDownloadService();
    }

    @Override
    public IPersistenceService getPersistenceService() {
        // Returns whatever persistence service CoreService holds; it is not necessarily the
        // instance passed to a constructor.
        return super.getPersistenceService();
    }

    @Override
    public File getLogFile() {
        return super.getLogFile();
    }

    @Override
    public IPreferencesService getPreferencesService() {
        return super.getPreferencesService();
    }

    @Override
    public IMessageService getMessageService() {
        return super.getMessageService();
    }

    @Override
    public IFileService getFilesService() {
        return super.getFilesService();
    }

    @Override
    public IUserService getUserService() {
        return super.getUserService();
    }

    @Override
    public IPrivateCloudService getPrivateCloudService() {
        return super.getPrivateCloudService();
    }

    @Override
    public ICommentsService getCommentsService() {
        return super.getCommentsService();
    }

    @Override
    public IFileTransferService getFileTransferService() {
        return super.getFileTransferService();
    }

    @Override
    public ISyncService getSyncService() {
        return super.getSyncService();
    }

    @Override
    public IConversationService getConversationService() {
        return super.getConversationService();
    }

    @Override
    public IPlatformService getPlatformService() {
        return super.getPlatformService();
    }

    @Override
    public ILicenseService getLicenseService() {
        return super.getLicenseService();
    }

    @Override
    public INetworkService getNetworkService() {
        return super.getNetworkService();
    }

    @Override
    public IUsageService getUsageService() {
        return super.getUsageService();
    }

    @Override
    public IReportService getReportService() {
        return super.getReportService();
    }
}
