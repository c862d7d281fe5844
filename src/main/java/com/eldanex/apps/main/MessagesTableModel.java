/*
 * Turns one space, given as a map of string fields, into a table row whose values sit in JavaFX
 * properties that table columns can bind to. The constructor does all the work once. By space type
 * it picks the contact text, subject, file-count text, status and row icon, asking DesktopApp's
 * space, chat, contacts, files and user services as it goes. The getters and setters then read and
 * write those properties, and the source map and space id stay available to callers. Later changes
 * to the space only show if a setter is called.
 */
package com.eldanex.apps.main;

import com.eldanex.apps.DesktopApp;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.util.TimeUtil;
import com.eldanex.apps.util.widgets.AvatarLoader;
import com.eldanex.apps.util.widgets.ImageFormats;

import java.util.Date;
import java.util.Map;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.image.ImageView;

public class MessagesTableModel implements ImageFormats {
    
    Map<String, String> space;
    public SimpleStringProperty contactProperty = new SimpleStringProperty();
    SimpleStringProperty subjectProperty = new SimpleStringProperty();
    SimpleStringProperty fileCountProperty = new SimpleStringProperty();
    SimpleStringProperty timeProperty = new SimpleStringProperty();
    SimpleStringProperty descriptionProperty = new SimpleStringProperty();
    SimpleBooleanProperty checkboxProperty = new SimpleBooleanProperty();
    public ImageView columnimage = new ImageView();
   

    String chat_message_subject = "";
    SimpleStringProperty statusProperty = new SimpleStringProperty();
    String spaceid;
    public ImageView getColumnimage() {
		return columnimage;
	}

	public void setColumnimage(ImageView columnimage) {
		this.columnimage = columnimage;
	}

	public MessagesTableModel(Map<String, String> space, boolean ischecked) {

        this.space = space;

        this.spaceid = (String) space.get(ISpace.SPACEID);
        // TYPE must be present and parse as a byte; otherwise the constructor throws before any
        // property is set.
        byte type = Byte.parseByte(space.get(ISpace.TYPE).toString());
        String owner = (String) space.get(ISpace.OWNER);

        String org = null;
        // Sent spaces and one-to-one conversations show the members' full names, group
        // conversations show the subject, and every other type shows the owner's full name.
        if (type == ISpace.SPACE_TYPE_SENT) {

            org = DesktopApp.getInstance().getService().getSpaceService().getMembersFullName(spaceid);
        } else if (type == ISpace.SPACE_TYPE_CONVERSATION) {

            boolean isgroupchat = DesktopApp.getService().getChatService().isGroupChat(spaceid);
            if (isgroupchat == false) {
                org = DesktopApp.getInstance().getService().getSpaceService().getMembersFullName(spaceid);
            } else {
                org = (String) this.space.get(ISpace.SUBJECT);

            }
        } else {
            org = DesktopApp.getService().getContactsService().getFullName(space.get(ISpace.OWNER));
        }

        // If the chosen lookup returned null, the raw owner value from the map is shown instead.
        if (org == null) {
            org = space.get(ISpace.OWNER);

        }

        String sub = (String) space.get(ISpace.SUBJECT);

        if (!chat_message_subject.isEmpty()) {
            sub = chat_message_subject;
        }

        String desc = (String) space.get(ISpace.DESCRIPTION);
        String modified = (String) space.get(ISpace.MODIFIED);
        // MODIFIED is read as epoch milliseconds in string form; a missing or non-numeric value
        // makes Long.valueOf throw.
        String elapsetime = TimeUtil.getElapsedTime(new Date(Long.valueOf(modified)));

        long totalcounter = DesktopApp.getInstance().getService().getFilesService().getFilesCountTotal(spaceid);

        int pendingcounter;
        
        // The pending counter counts transfer logs in the sent status for sent spaces and in the
        // received status for every other type.
        if (type == ISpace.SPACE_TYPE_SENT) {
            pendingcounter = DesktopApp.getInstance().getService().getFilesService().getXfersLogsCount(spaceid, IFile.FILE_STATUS_SENT);
        } else {
            pendingcounter = DesktopApp.getInstance().getService().getFilesService().getXfersLogsCount(spaceid, IFile.FILE_STATUS_RECEIVED);
        }
        
        
        StringBuilder counts = new StringBuilder();
        String ownerid = (String) space.get(ISpace.OWNER);
        // For the user's own spaces only the total is shown. For others it is "pending/total"
        // while pending is below total, e.g. 2 of 5 gives "2/5", and 5 of 5 gives just "5".
        if (ownerid.equalsIgnoreCase(DesktopApp.getInstance().getService().getUserService().getSelfID())) {
            counts.append(totalcounter);
        } else {
            counts.append(pendingcounter < totalcounter ? (pendingcounter + "/" + totalcounter) : totalcounter);
        }
        
        // "Pending" while fewer transfers are logged than files exist. Otherwise "Sent" for sent
        // spaces and "Received" for every other type, conversations included.
        String tmpStatus = pendingcounter < totalcounter ? "Pending" : (type == ISpace.SPACE_TYPE_SENT ? "Sent" : "Received");
        if (type == ISpace.SPACE_TYPE_RECEIVED) {
            columnimage.setImage(AvatarLoader.c);
            
        } else if (type == ISpace.SPACE_TYPE_SENT) {
            if (DesktopApp.getInstance().getService().getSpaceService().getMembers(spaceid).isEmpty()) {
                
                columnimage.setImage(AvatarLoader.b);
            } else {
                
                columnimage.setImage(AvatarLoader.a);
            }
            
        } else if (type == ISpace.SPACE_TYPE_FILEUPLOAD) {
            columnimage.setImage(AvatarLoader.d);
        } else if (type == ISpace.SPACE_TYPE_SYNC) {
            // Sync spaces drop the text built above and show only the total file count.
            counts.setLength(0);
            counts.append(DesktopApp.getInstance().getService().getFilesService().getFilesCountTotal(space.get(ISpace.SPACEID)));
            
            columnimage.setImage(AvatarLoader.f);
        } else if (type == ISpace.SPACE_TYPE_CONVERSATION) {
            columnimage.setImage(AvatarLoader.e);
        } else if (type == ISpace.SPACE_TYPE_COMMENT) {
            columnimage.setImage(AvatarLoader.c);
            
            // If the parent lookup throws, the comment row keeps the space's own subject.
            try {
                Map<String, String> parentspace = DesktopApp.getInstance().getService().getSpaceService().getSpaceById(space.get(ISpace.PARENTSPACEID));
                sub = (String) parentspace.get(ISpace.SUBJECT);

            } catch (Exception ex) {
               
            }
        } else if (type == ISpace.SPACE_TYPE_SHARE) {
            columnimage.setImage(AvatarLoader.g);
        }

        this.contactProperty.set(org);
        this.subjectProperty.set(sub);
        this.descriptionProperty.set(desc);
        // Conversations show the chat message count instead of the file text; if the chat service
        // throws, the file text is used after all.
        try {
            if (type == ISpace.SPACE_TYPE_CONVERSATION) {
                fileCountProperty.set("" + DesktopApp.getService().getChatService().getMessagesCountTotal(space.get(ISpace.SPACEID)));
            } else {
                fileCountProperty.set(counts.toString());
            }
        } catch (Exception ex) {
            fileCountProperty.set(counts.toString());

        }
        this.timeProperty.set(elapsetime);
        checkboxProperty.set(ischecked);
        this.statusProperty.set(tmpStatus);

    }

    /**
     * The property itself is returned so a check-box cell can bind to it and write back.
     */
    public SimpleBooleanProperty checkboxProperty() {
        return checkboxProperty;
    }

    public String getContact() {
        return contactProperty.get();
    }

    public void setContact(String contact) {
        this.contactProperty.set(contact);
    }

    public String getDescription() {
        return descriptionProperty.get();
    }

    public void setDescription(String description) {
        this.descriptionProperty.set(description);
    }

    public String getSubject() {
        return subjectProperty.get();
    }

    public void setSubject(String subject) {
        this.subjectProperty.set(subject);
    }

    /**
     * "Nbrattach" is the file-count column, backed by fileCountProperty.
     */
    public String getNbrattach() {
        return fileCountProperty.get();
    }

    public void setNbrattach(String nbrattach) {
        this.fileCountProperty.set(nbrattach);
    }

    public String getTime() {
        return timeProperty.get();
    }

    public void setTime(String time) {
        this.timeProperty.set(time);
    }

    public String getStatus() {
        return this.statusProperty.get();
    }

    /**
     * The parameter is named time but sets the status text.
     */
    public void setStatus(String time) {
        this.statusProperty.set(time);
    }

    /**
     * Shows the subject and space id, e.g. "Report, spaceid:42".
     */
    public String toString() {
        return subjectProperty.getValue() + ", spaceid:" + spaceid;
    }

    public String getSpaceId() {
        return spaceid;
    }

    public Map<String, String> getSpace() {
        return space;
    }

}
