/*
 * Gives access to four SQL stores (entries, attributes, objects, records) that share one
 * IDatabaseService, and moves a user's private-cloud options and members to and from an XML file
 * in the config directory. The stores are built in a fixed order, either by the IDatabaseService
 * constructor or by createDaos, and EntryStore and ObjectStore also receive this manager. Export
 * and import go through the IService given to a different constructor. Each constructor sets only
 * one of the two services, and the no-argument one sets neither.
 */
package com.eldanex.core.impl;

import com.eldanex.persistence.sql.file.SqlUtils;
import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.xml.Node;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.core.service.IService;
import com.eldanex.persistence.sql.service.store.AttributeStore;
import com.eldanex.persistence.sql.service.store.EntryStore;
import com.eldanex.persistence.sql.service.store.ObjectStore;
import com.eldanex.persistence.sql.service.store.Persistence;
import com.eldanex.persistence.sql.service.store.RecordFacade;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class DatabaseManager implements Persistence {
    private IService service;
    /**
     * Set only by the IDatabaseService constructor; every store and dispatch work through it.
     */
    private IDatabaseService databaseService;
    private EntryStore entryStore;
    private AttributeStore attributeStore;
    private ObjectStore objectStore;
    private RecordFacade recordFacade;

    /**
     * Keeps only the service used by the private-cloud export and import; databaseService and the
     * four stores stay null.
     */
    private DatabaseManager(IService service) {
        this.service = service;
    }

    /**
     * Writes the user's options as values under /options and writes one member element under
     * /members for each member, then saves to pc-impex.xml. An option whose value is null or empty
     * is dropped, and a failure on one option skips only that option. Example: options {a=1, b=""}
     * produce only a under options.
     */
    private void exportPrivateCloud(String userid) throws Exception {
        XMLObject xmlObject = new XMLObject();

        Map<String, String> options = service.getPrivateCloudService().getOptions(userid);
        Node optionsnode = xmlObject.createPath("options");
        for (String name : options.keySet()) {
            try {
                String value = options.get(name);
                if (value == null || value.isEmpty()) {
                    continue;
                }

                xmlObject.addValue(optionsnode.getPath(), name, value);
            } catch (Exception e) {
            }
        }

        Node membersNode = xmlObject.createPath("members");

        List<Map<String, String>> accesses = service.getPrivateCloudService().getMembers(userid);
        for (Map<String, String> access : accesses) {
            try {
                // An exception in one member ends the export before the file is saved.
                Node memberNode = xmlObject.createNode(membersNode.getPath(), "member");

                // Each non-empty entry of a member's map becomes a value of its member node; keys
                // with null or empty values are left out, so an import sees them as absent.
                for (String name : access.keySet()) {
                    String value = access.get(name);
                    if (value == null || value.isEmpty()) {
                        continue;
                    }

                    xmlObject.addValue(memberNode.getPath(), name, value);
                }
            } catch (Exception e) {
                throw e;
            }
        }

        // Uses the same path that importPrivateCloud reads, built by getPrivateCloudFile.
        File exportfile = getPrivateCloudFile();
        xmlObject.save(exportfile);
    }

    /**
     * Reads pc-impex.xml if it exists and applies it in order: members, then options, then
     * createAccessFiles. With no file the method does nothing. Members are sent as one string of
     * user IDs with one ID per line, so IDs u1 and u2 become "u1" + separator + "u2" + separator.
     */
    private void importPrivateCloud(String userid) throws Exception {
        File file = getPrivateCloudFile();
        if (file.exists()) {
            XMLObject xmlObject = null;
            xmlObject = new XMLObject(file);

            List<Node> members = xmlObject.getNodes("/members/member");
            StringBuilder memberIds = new StringBuilder();
            // The platform line separator is used, so the list format follows the OS on which the
            // import runs.
            String ln = System.getProperty("line.separator");
            for (Node member : members) {
                String id = (String) member.getProperties().get(IUser.USERID);
                memberIds.append(id).append(ln);
            }

            service.getPrivateCloudService().addMembers(userid, memberIds.toString());

            // A failure here is only logged, so members already added remain and access files are
            // still created.
            try {
                Map<String, String> options = xmlObject.getProperties("/options");
                service.getPrivateCloudService().setOptions(userid, options);
            } catch (Exception ex) {
                LogService.log("Error importing PC options. Error: " + ex.getMessage(), Level.SEVERE);
            }

            // Runs only after members and options; an exception from reading the file or from
            // addMembers propagates and skips this step.
            service.getPrivateCloudService().createAccessFiles();
        }
    }

    /**
     * Export and import share this path, so both must see the same conf directory.
     */
    private static File getPrivateCloudFile() {
        return new File(DownloadService.getConfDir(), "pc-impex.xml");
    }

    /**
     * Nothing is released here; the stores and the database service are not closed.
     */
    @Override
    public void release() {
    }

    /**
     * Leaves every field null, so the store getters return null on such an instance.
     */
    DatabaseManager() {
    }

    /**
     * Builds the stores in the order entry, attribute, object, record. EntryStore and ObjectStore
     * receive this manager while later stores are still null, so they must not rely on its getters
     * during construction.
     */
    private DatabaseManager(IDatabaseService databaseService) throws Exception {
        this.databaseService = databaseService;

        final DatabaseManager self = this;

        // If a store constructor throws, the exception is passed on to the caller.
        try {
            self.entryStore = new EntryStore(self, self.databaseService);
            self.attributeStore = new AttributeStore(self.databaseService);
            self.objectStore = new ObjectStore(self, self.databaseService);
            self.recordFacade = new RecordFacade(self.databaseService);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Same construction order as the constructor that takes an
     * IDatabaseService.
     */
    private void createDaos() {
        // Unlike the constructor, a failure comes back as IllegalStateException. Stores built
        // before the failure stay assigned, and later ones keep their previous values.
        try {
            entryStore = new EntryStore(this, databaseService);
            attributeStore = new AttributeStore(databaseService);
            objectStore = new ObjectStore(this, databaseService);
            recordFacade = new RecordFacade(databaseService);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each store getter returns the field as built, or null if no store-building path has run.
     */
    @Override
    public EntryStore getEntryStore() {
        return entryStore;
    }

    @Override
    public AttributeStore getAttributeStore() {
        return attributeStore;
    }

    @Override
    public ObjectStore getObjectStore() {
        return objectStore;
    }

    @Override
    public RecordFacade getRecordFacade() {
        return recordFacade;
    }

    /**
     * Prints the table named by perspective through the shared database service; nothing is
     * returned to the caller.
     */
    @Override
    public void dispatch(String perspective) {
        SqlUtils.printTable(perspective, databaseService);
    }
}
