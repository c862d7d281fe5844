package com.eldanex.core.service;

import com.eldanex.base.xml.XMLObject;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Sync rules and the engine that runs them.
 */
public interface ISyncService {

    public void close();

    public void initRules();

    public void checkChangesFS(String spaceid, Map<String, String> spaceoptions, File folder, boolean force);

    public void checkChangesDB(String spaceid);

    public void pushDeletedFiles(String myspaceid);

    public String getSyncSpaceId(String ruleid, String subject);

    public void updateRule(String owner, String subject, Collection<Map<String, String>> devices, Map<String, String> options) throws Exception;

    public void addRule(String owner, String subject, Collection<Map<String, String>> devices, Map<String, String> options) throws Exception;

    public void processRule(String syncspaceid, boolean force);

    public void processRule(Map<String, Object> rule, boolean force);

    public void setRuleOption(String syncspaceid, String option, String value) throws Exception;

    public void saveRules();

    public void sync();

    public void deleteRule(String syncspaceid) throws Exception;

    public void deleteRule(Map<String, Object> rule, Map<String, String> ruledb);

    public int getPollTime();

    public void setPollTime(int mins) throws Exception;

    public List<Map<String, Object>> getRules();

    public Map<String, Object> getRuleByUID(String ruleid);

    public void reloadRulesXML();

    public void exportData() throws Exception;

    public void importData() throws Exception;

    public void importData(XMLObject xmlDoc) throws Exception;

    public void deleteInvalidRules();

    public void removeMember(Map<String, Object> rule, Map<String, String> ruledb, String userid, String deviceid) throws Exception;

    public void validate(String rulename, Collection<Map<String, String>> members, Map<String, String> options, boolean checkExisting) throws Exception;

    public void clearSyncSpace(String spaceid);

    public void clearSyncSpace(String spaceid, String userid, String deviceid);

    public void setRuleEnabled(Map<String, Object> rule, Map<String, String> ruledb, boolean enabled);

    public boolean isRuleEnabled(Map<String, Object> rule, Map<String, String> ruledb);
}
