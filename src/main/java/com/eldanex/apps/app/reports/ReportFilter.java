/*
 * Holds the settings of a transfer report filter: on/off flags for the after-date, before-date,
 * contact and type filters, the chosen transfer type and contact, whether an "Any" entry is
 * offered, and the space, options and device collections passed at construction. Getters and
 * setters are plain field access and do not check or convert values.
 */
package com.eldanex.apps.app.reports;

import java.util.List;
import java.util.Map;

public final class ReportFilter{
	
	/**
	 * Every enable flag starts true, so a new filter has all filters on until a setter turns one
	 * off.
	 */
	private boolean 					afterDateEnabled = true;
	/**
	 * Defaults to "Received", one of the two values the report type combo offers.
	 */
	private String 						transferType = "Received";
	private boolean 					beforeDateEnabled = true;
	private boolean 					displayAny = true;

	/**
	 * Defaults to "Any", the same text the controller compares case-insensitively to mean no
	 * contact restriction.
	 */
	private String 						contactFilter = "Any";
	private boolean 					contactEnabled = true;
	
	private boolean 					typeEnabled = true;
	
	private Map<String, String> 		space;
	private Map<String, String>			options;
	private List<Map<String, String>> 	devices;
	
	
	
	
	/**
	 * Keeps the three references as given, with no copy and no null check, so the getters return
	 * the caller's own collections and later changes to them show through.
	 */
	public ReportFilter(Map<String, String> space, Map<String, String> options, List<Map<String, String>> devices){
		this.space = space;
		this.options = options;
		this.devices = devices;
	}
	
	
	public final boolean getAfterDateEnabled() {
		return afterDateEnabled;
	}
	
	
	
	public final void setAfterDateEnabled(boolean afterDateEnabled) {
		this.afterDateEnabled = afterDateEnabled;
	}

	
	
	public final String getTransferType() {
		return transferType;
	}

	
	public final void setTransferType(String transferType) {
		this.transferType = transferType;
	}
	
	
	public final boolean getDisplayAny() {
		return displayAny;
	}



	public final void setDisplayAny(boolean displayAny) {
		this.displayAny = displayAny;
	}



	public final String getContactFilter() {
		return contactFilter;
	}



	public final void setContactFilter(String contactFilter) {
		this.contactFilter = contactFilter;
	}



	public final boolean getContactEnabled() {
		return contactEnabled;
	}



	public final void setContactEnabled(boolean contactEnabled) {
		this.contactEnabled = contactEnabled;
	}



	public final boolean getTypeEnabled() {
		return typeEnabled;
	}



	public final void setTypeEnabled(boolean typeEnabled) {
		this.typeEnabled = typeEnabled;
	}



	public final Map<String, String> getSpace() {
		return space;
	}



	public final Map<String, String> getOptions() {
		return options;
	}



	public final List<Map<String, String>> getDevices() {
		return devices;
	}


	public final boolean getBeforeDateEnabled() {
		return beforeDateEnabled;
	}


	public final void setBeforeDateEnabled(boolean beforeDateEnabled) {
		this.beforeDateEnabled = beforeDateEnabled;
	}
	

}
