/*
 * Public usage service whose every method hands its arguments unchanged to BaseUsageService. That
 * base class stores the values in a database table and posts them as XML, so any behaviour change
 * belongs there.
 */
package com.eldanex.usage.client;

import com.eldanex.base.service.IDatabaseService;
import com.eldanex.core.service.IService;
import com.eldanex.usage.client.impl.BaseUsageService;

public class UsageService extends BaseUsageService {
   
	/**
	 * The database handle goes straight to the base class, which builds the usage table, and
	 * creates it if absent, during construction.
	 */
	public UsageService(IService service, IDatabaseService database){
		super(service, database);
	}
	@Override
	public void setUsage(String listenerName, Object listenerObj){
        super.setUsage(listenerName, listenerObj);
    }
	@Override
	public void addUsage(String listenerName, Object listenerObj){
        super.addUsage(listenerName, listenerObj);
    }
	@Override
	public void averageUsage(String listenerName, Object listenerObj){
        super.averageUsage(listenerName, listenerObj);
    }
	@Override
    public String getUsageXML(){
        return super.getUsageXML();
    }
	@Override
    public void submit(){
        super.submit();
    }
    
   
}
