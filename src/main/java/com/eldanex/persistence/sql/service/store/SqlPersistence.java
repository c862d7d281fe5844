package com.eldanex.persistence.sql.service.store;

import com.eldanex.persistence.sql.file.SqlUtils;
import com.eldanex.base.service.IDatabaseService;

/** 
 * Holds the entry, member, message and file stores over one database service.
 * 
 */

public final class SqlPersistence implements Persistence 
{  
// @formatter:off
	private IDatabaseService service;
	private EntryStore entryStore;
	private 	AttributeStore attributeStore;
	private 	ObjectStore objectStore;
	private RecordFacade recordFacade; 
//	@formatter:on
	
	private SqlPersistence(IDatabaseService service) throws Exception
	{
		this.service=service;
		 initStores();
	}
	
	
	/**
	 * A failure in one constructor skips all later ones and is passed on to the caller as an
	 * IllegalStateException, so no SqlPersistence is left with null stores.
	 */
	private void initStores()
    {
		     try
		     {
				entryStore=new EntryStore(this, service);
				attributeStore=new AttributeStore(service);
				objectStore=new ObjectStore(this, service);
				recordFacade=new RecordFacade( service);
			} catch (Exception e)
		     {
				throw new IllegalStateException("Could not open the stores", e);
		   }
	}
	@Override
	public final EntryStore getEntryStore()
	{
		return entryStore;
	}
	@Override
	public final 	AttributeStore getAttributeStore()
	{
		return attributeStore;
	}
	@Override
	public final 	ObjectStore getObjectStore()
	{
		return objectStore;
	}
	@Override
	public final RecordFacade getRecordFacade()
	{
		return recordFacade;
	}
	@Override
	public final   void dispatch(String sql)
	{
		// Hands the SQL text and this service to SqlUtils.printTable.
		SqlUtils.printTable(sql, service);
	}
	
	@Override
	public final void release() {
		
	}
	
}
