package com.eldanex.core.service;

import com.eldanex.base.http.IHttpService;
import com.eldanex.base.service.IPlatformService;
import com.eldanex.core.persistence.IPersistenceService;

import java.io.File;

/**
 * A signed-in session: it starts and stops the services and hands each of them out.
 */
public interface IService {

    public void initServices() throws Exception;

    public void logout();

    public ISpaceService getSpaceService();

    public IUserService getUserService();

    public IMessageService getMessageService();

    public IFileService getFilesService();

    public IPersistenceService getPersistenceService();

    public IPreferencesService getPreferencesService();

    public IPrivateCloudService getPrivateCloudService();

    public ICommentsService getCommentsService();

    public IContactsService getContactsService();

    public IConversationService getConversationService();

    public ISyncService getSyncService();

    public ILicenseService getLicenseService();

    public IDownloadService getDownloadService();

    public IFileTransferService getFileTransferService();

    public INetworkService getNetworkService();

    public IUsageService getUsageService();

    public IReportService getReportService();

    public IPlatformService getPlatformService();

    public IChatService getChatService();

    public IHttpService getHttpService();

    public IErrorsService getErrorsService();

    public File getLogFile();
}
