/*
 * Builds sync rules in an in-memory XML document, seeded from a fixed template with POLLTIME 1,
 * and writes it to ruleFile on save. The constructor only records the file and does not read it,
 * so save writes just the template plus the rules added through this instance. Each addRule call
 * creates a RULE node holding a subject, an owner, a device list and an options list.
 */
package com.eldanex.base.service;

import com.eldanex.base.xml.Node;
import com.eldanex.base.xml.XMLObject;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class SyncService {
    File ruleFile;
    String rules_str = "<RULES note=\"BE CAREFUL MAKING CHANGES TO THIS FILE!!! READ THE DOCUMENTATION BEFORE YOU DO SO.\"><POLLTIME><![CDATA[1]]></POLLTIME></RULES>";
    XMLObject rulesDB;


    public SyncService(File rulefile) throws Exception {
        this.ruleFile = rulefile;

        rulesDB = new XMLObject(rules_str);
    }

    public void addRule(String userID, String rule_id, Collection<Map<String, String>> devices, Map<String, String> options) throws Exception {

        // Precondition: options must be mutable and contain the sync source folder, or this line
        // throws. The UID is a name-based UUID of that folder path, so the same folder always
        // yields the same UID, and it is also stored back into the caller's map.
        options.put("UID", UUID.nameUUIDFromBytes(options.get(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER).getBytes()).toString());

        Node rule_node = rulesDB.createNode("", "RULE");

        rulesDB.addValue(rule_node.getPath(), ISpace.SUBJECT, rule_id.trim());
        rulesDB.addValue(rule_node.getPath(), ISpace.OWNER, userID.trim());

        Node device_node = rulesDB.createNode(rule_node.getPath(), ISpace.SPACE_OPTION_SYNC_DEVICES);

        for (Map<String, String> map_ : devices) {
            String userID_ = map_.get(IUser.USERID);
            String deviceid_ = map_.get(IUser.DEVICEID);
            // Device entries whose user id or device id is missing or empty are skipped.
            if (userID_ != null && userID_.length() > 0 && deviceid_ != null && deviceid_.length() > 0) {

                String path = rule_node.getPath() + "/DEVICES/DEVICE[" + IUser.USERID + "='" + userID_ + "']" + "[" + IUser.DEVICEID + "='" + deviceid_ + "']";

                // Looks for an existing device with the same user and device id before creating
                // one, so a device listed twice in devices ends up as a single node.
                Node device_node_ = rulesDB.getNode(path);

                if (device_node_ == null) {
                    device_node_ = rulesDB.createNode(device_node.getPath(), ISpace.SPACE_OPTION_SYNC_DEVICE);
                }

                rulesDB.updateValue(device_node_.getPath(), IUser.USERID, userID_);
                rulesDB.updateValue(device_node_.getPath(), IUser.DEVICEID, deviceid_);
            }
        }

        Node options_node = rulesDB.createNode(rule_node.getPath(), ISpace.SPACE_OPTION_SYNC_OPTIONS);
        Iterator<String> iterator_ = options.keySet().iterator();
        String key;
        while (iterator_.hasNext()) {
            key = iterator_.next();
            // Every option becomes a child of the options node, including the UID added above.
            rulesDB.addValue(options_node.getPath(), key, options.get(key));
        }
    }

    public void save() throws Exception {
        IOService.writeStringToFile(rulesDB.toString(), ruleFile);
    }
}
