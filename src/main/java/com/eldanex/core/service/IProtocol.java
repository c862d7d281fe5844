package com.eldanex.core.service;

import com.eldanex.base.xml.XMLObject;

/**
 * A handler of the messages of one or more topics, registered through
 * IMessageService.setProtocolHandler.
 */
public interface IProtocol {

    public void handleMessage(String senderid, String senderdeviceid, String topic, XMLObject mesg);

    public void init();

    public void close();
}
