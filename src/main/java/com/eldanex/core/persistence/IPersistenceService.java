/*
 * Gives a single entry point to the storage layer. It offers one accessor per persistence area
 * (spaces, members, files, transfer logs, preferences, messages, errors), plus lifecycle calls.
 * init takes a url and a path and may throw, and close releases the store. The remaining methods
 * report size, record counts and profiler data, or print table contents for inspection.
 */
package com.eldanex.core.persistence;

public interface IPersistenceService {

    /**
     * Declares exactly one constant.
     */
    public enum SyncStatus {
        STATUS_SYNCED
    }

    /**
     * Declares two modes: a normal mode and a sync mode.
     */
    public enum SyncMode {
        MODE_NORMAL,
        MODE_SYNC
    }

    public abstract ISpacePersistenceService getSpacesService();

    public abstract IMembersPersistenceService getMembersService();

    public abstract IFilesPersistenceService getFilesService();

    public abstract IXferLogPersistenceService getXferLogService();

    public abstract IPreferencesPersistenceService getPreferencesService();

    public abstract IMessagesPersistenceService getMessageService();

    public abstract IErrorsPersistenceService getErrorsService();

    public abstract void init(String url, String path) throws Exception;

    public abstract void close();

    public abstract long getSize();
    
    public abstract int getRecordsCount(String column);

    public abstract String getDatabaseProfilerData();
    
    public void printTable(String tablename, int limit);
    
    public void printTableWithSpaceId(String tablename, String spaceid, int limit);
}
