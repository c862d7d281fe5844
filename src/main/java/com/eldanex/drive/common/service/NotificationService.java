/*
 * Concrete notification service that passes the core and share services to NotificationServiceImpl
 * and adds no members, so all of its behavior comes from that superclass.
 */
package com.eldanex.drive.common.service;

import com.eldanex.core.service.IService;
import com.eldanex.drive.common.service.impl.NotificationServiceImpl;

public class NotificationService extends NotificationServiceImpl {

	//--------------------------------------------------------------------------------------
	//										Constructors
	//--------------------------------------------------------------------------------------
	public NotificationService(IService coreSvc, IShareService shareService) {
		super(coreSvc, shareService);
	}

}// ~end
