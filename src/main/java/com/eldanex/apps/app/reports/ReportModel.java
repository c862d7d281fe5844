/*
 * Turns one transfer-log map into a table row, exposing each column as a JavaFX string property.
 * The constructor reads the map once and fills every property through its setter. For a sent file
 * it takes the device name and IP from the recipient fields; otherwise it takes them from the
 * sender fields. It also formats the creation time for display. Each setter stores "" in place of
 * null, so the table never gets a null cell value.
 */
package com.eldanex.apps.app.reports;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.util.widgets.ImageFormats;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.util.TimeUtil;

import java.util.Date;
import java.util.Map;

import javafx.beans.property.SimpleStringProperty;

public class ReportModel  implements ImageFormats {

	private SimpleStringProperty subject;
	private SimpleStringProperty device ;
	private SimpleStringProperty file ;
	private SimpleStringProperty date ;
	private SimpleStringProperty ip ;
	private SimpleStringProperty speed ;
	
	/**
	 * Kept whole so the controller can read fields the table doesn't show, such as the file id it
	 * needs on a double-click.
	 */
	Map<String, String> item;

	public ReportModel(Map<String, String> item) {
		this.subject = new SimpleStringProperty();
		this.device = new SimpleStringProperty();
		this.file = new SimpleStringProperty();
		this.date = new SimpleStringProperty();
		this.ip = new SimpleStringProperty();
		this.speed = new SimpleStringProperty();
		
		this.item = item;
		setSubject(item.get(ISpace.SUBJECT));

		// The status is compared as text with the decimal form of the sent-status byte. A map with
		// no status throws a NullPointerException out of the constructor.
		if (item.get(IFile.STATUS).equalsIgnoreCase(Byte.toString(IFile.FILE_STATUS_SENT))) {
			setDevice(DesktopApp.getInstance().getService().getContactsService().getUserNameDeviceName(item.get(IUser.TOUSERID), item.get(IUser.TODEVICEID)));
			setIP(item.get(IUser.TOIP));
		} else {
			setDevice(DesktopApp.getInstance().getService().getContactsService().getUserNameDeviceName(item.get(IUser.FROMUSERID), item.get(IUser.FROMDEVICEID)));
			setIP(item.get(IUser.FROMIP));
		}
		
		setFile(item.get(IFile.FILENAME));

		// The created value must be epoch milliseconds in decimal text. A missing or non-numeric
		// value throws NumberFormatException, so no row is built.
		setDate(TimeUtil.getDayMonthYearTime(new Date(Long.parseLong(
				item.get(IUser.CREATED)))));

		setSpeed(item.get(IUser.BW));
	}

	public String getSubject() {
		return subject.get();
	}

	public void setSubject(String subject) {
		if (subject == null) 
			subject = "";
		this.subject.set(subject);
	}

	public String getDevice() {
		return device.get();
	}

	public void setDevice(String name) {
		if (name  == null) {
			name  = "";
		}
		this.device.set(name);
	}
	
	public String getFile() {
		return file.get();
	}

	public void setFile(String file) {
		if (file  == null) {
			file  = "";
		}
		this.file.set(file);
	}
	
	public String getDate() {
		return date.get();
	}

	public void setDate(String date) {
		if (date  == null) {
			date  = "";
		}
		this.date.set(date);
	}
	
	public String getIP() {
		return ip.get();
	}

	public void setIP(String ip) {
		if (ip  == null) {
			ip  = "";
		}
		this.ip.set(ip);
	}
	
	public void setSpeed(String speed) {
		if (speed  == null) {
			speed  = "";
		}
		this.speed.set(speed);
	}
	
	public String getSpeed() {
		return speed.get();
	}

	public Map<String, String> getItem() {
		return item;
	}

}
