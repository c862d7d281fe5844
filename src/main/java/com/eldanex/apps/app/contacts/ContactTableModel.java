package com.eldanex.apps.app.contacts;

import com.eldanex.apps.DesktopApp;
import com.eldanex.base.service.IUser;
import com.eldanex.core.service.IContactsService;

import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * One row of the contacts table: a contact's device. Two rows are equal when they stand for the
 * same user and device, whether they were made from a member row or from a device row.
 */
public class ContactTableModel {

    Map<String, String> contact;
    private final BooleanProperty selected = new SimpleBooleanProperty(false);

    public ContactTableModel(Map<String, String> contact) {
        this.contact = contact;
    }

    public boolean getSelected() {
        return selected.get();
    }

    public void setSelected(boolean selected) {
        this.selected.set(selected);
    }

    public BooleanProperty selectedProperty() {
        return selected;
    }

    public String getOnline() {
        return contacts().isOnline(userid(), deviceid()) ? "Online" : "Offline";
    }

    public String getName() {
        return contacts().getFullName(userid());
    }

    public String getEmail() {
        return userid();
    }

    public String getDevice() {
        String name = contacts().getDeviceProperty(userid(), deviceid(), IUser.SYS_UNAME);
        return name == null || name.isEmpty() ? deviceid() : name;
    }

    private IContactsService contacts() {
        return DesktopApp.getService().getContactsService();
    }

    private String userid() {
        return contact.get(IUser.USERID);
    }

    private String deviceid() {
        return contact.get(IUser.DEVICEID);
    }

    private String key() {
        return (userid() + "\n" + deviceid()).toLowerCase();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ContactTableModel && key().equals(((ContactTableModel) obj).key());
    }

    @Override
    public int hashCode() {
        return key().hashCode();
    }
}
