/*
 * Moves one owner's private-cloud settings between the injected IService and pc-impex.xml in the
 * DownloadService configuration directory. exportSettings writes non-empty option values under
 * "options" and one "member" node per member map. importSettings reads that file back, passes
 * member USERIDs as one line-separated string to addMembers, then sets options, then calls
 * createAccessFiles. The no-argument constructor leaves service null, so both methods need the
 * IService constructor.
 */
package com.eldanex.base.file;

import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.xml.Node;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.core.service.IService;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

public final class PrivateCloudImpex {
    private IService service;
    
    public PrivateCloudImpex() {}
    
    private static String concat(final String s1, final String s2, final String s3, final String s4,
            final String s5, final String s6) {
        return s1 + s2 + s3 + s4 + s5 + s6;
    }
    
    private static String nameUuid(final String s1, final String s2, final String s3, final String s4,
            final String s5, final String s6) {
        // The same six strings always give the same name-based UUID.
        return UUID.nameUUIDFromBytes((s1 + s2 + s3 + s4 + s5 + s6).getBytes()).toString();
    }
    
    public PrivateCloudImpex(IService service) {
        this.service = service;
    }
    
    /**
     * Empty or null values are left out of the file; a member whose write fails keeps whatever
     * nodes were already added.
     */
    public final void exportSettings(String owner) throws Exception {
        XMLObject xdb = new XMLObject();
        Map<String, String> options = service.getPrivateCloudService().getOptions(owner);
        String path;
        String value;
        Node node = xdb.createPath("options");
        path = node.getPath();
        for (String key : options.keySet()) {
            try {
                value = options.get(key);
                if (value != null && !value.isEmpty()) {
                    xdb.addValue(path, key, value);
                }
            } catch (Exception ignore) {
            }
        }
        
        node = xdb.createPath("members");
        path = node.getPath();
        Node node2;
        for (Map<String, String> member : service.getPrivateCloudService().getMembers(owner)) {
            try {
                node2 = xdb.createNode(path, "member");
                for (String key : member.keySet()) {
                    value = member.get(key);
                    if (value != null && !value.isEmpty()) {
                        xdb.addValue(node2.getPath(), key, value);
                    }
                }
            } catch (Exception ignore) {
            }
        }
        xdb.save(impexFile());
    }
    
    public final void importSettings(String owner) throws Exception {
        File impexFile = impexFile();
        // Without the file, nothing is imported.
        if (impexFile.exists()) {
            XMLObject xdb = new XMLObject(impexFile);
            List<Node> members = xdb.getNodes("/members/member");
            StringBuilder sb = new StringBuilder();
            String eol = System.getProperty("line.separator");
            for (Node member : members) {
                // A member node without USERID appends the text "null" as a line.
                sb.append(member.getProperties().get(IUser.USERID)).append(eol);
            }
            service.getPrivateCloudService().addMembers(owner, sb.toString());
            
            try {
                // A failure while setting options is only logged, so createAccessFiles still runs
                // after members were added.
                Map<String, String> options = xdb.getProperties("/options");
                service.getPrivateCloudService().setOptions(owner, options);
            } catch (Exception eer) {
                LogService.log("Error importing PC options. Error: " + eer.getMessage(), Level.SEVERE);
            }
            service.getPrivateCloudService().createAccessFiles();
        }
    }
    
    private static File impexFile() {
        return new File(DownloadService.getConfDir(), "pc-impex.xml");
    }
}
