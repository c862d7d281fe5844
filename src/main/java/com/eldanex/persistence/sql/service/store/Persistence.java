/*
 * Gives access to the four stores over one database, plus release and raw SQL dispatch.
 */
package com.eldanex.persistence.sql.service.store;

public interface Persistence
{
	
//	@formatter:off
	 EntryStore getEntryStore();
	 AttributeStore getAttributeStore();
	 ObjectStore getObjectStore();
	 RecordFacade getRecordFacade(); 
	 void release();
	void dispatch(String sql);
	
//	@formatter:on
	
}
