package com.eldanex.core.service;

import com.eldanex.base.xml.XMLObject;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * The private cloud: its options, members, access files and the requests its clients send.
 */
public interface IPrivateCloudService {

    public Map<String,String> getOptions();

    public Map<String,String> getOptions(String accountId);

    public String getOption(String accountId,String option) throws Exception;

    public void setOptions(Map<String,String> options) throws Exception;

    public void setOptions(String accountId, Map<String,String> options) throws Exception;

    public void setOption(String optionName,String optionValue) throws Exception;

    public void setOption(String accountId,String optionName,String optionValue) throws Exception;

    public String getMemberDeviceID(String userid);

    public String getMemberDeviceID(String accountId,String userid);

    public void addMembers(String members);

    public void addMembers(String accountId,String members);

    public void addMember(String accountId,String userid);

    public void removeMember(String userid);

    public void removeMember(String accountId,String userid);

    public List<Map<String,String>> getMembers();

    public List<Map<String,String>> getMembers(String accountId);

    public boolean isMember(String userid);

    public boolean isMember(String accountId,String userid);

    public File getAccessFilesLocation();

    public void createAccessFiles();

    public File createAccessFile(String accountId,String memberId) throws Exception;

    public String getLoginSuccessResponse(XMLObject mesg);

    public void leavePC();

    public Map<String,String> getAccessFileProperties(File accessdatafile) throws Exception;

    public void loadAccessFile(File accessdatafile) throws Exception;

    public void removeAccessFile();

    public String handleRequest(String requestName,XMLObject mesg);

    public String authenticateClient(XMLObject mesg);

    public String getAccessURL();

    public boolean isServer();

    public boolean isClient();

    public boolean isEndpoint(String memberId);

    public boolean isEndpoint(String accountId,String memberId);

    public boolean isEndpoint();

    public void sendPrivateCloudOfflineNotification(String userId,String deviceId);

    public void exportData() throws Exception;

    public void importData() throws Exception;

    public String getServerUserID();

    public String getServerDeviceID();

    public boolean authenticateAsClient(String userid, String pw);
}
