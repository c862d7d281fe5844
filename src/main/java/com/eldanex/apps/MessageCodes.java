package com.eldanex.apps;

import com.eldanex.base.service.IMessage;

public interface MessageCodes extends IMessage {
	public static final String PRIMARY_CODE = "1001";
	public static final String SECONDARY_CODE = "1002";
}
