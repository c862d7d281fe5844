/*
 * Works out, for one contact device, which protocol, host, port and context to use for sending,
 * for receiving and for the pm client, and turns those into URLs. The constructor queries the
 * contacts, network and private-cloud services once. It then picks a route in a fixed order:
 * domain, external IP, internal IP, then private-cloud roles, then a plain relay. The two URL
 * getters only read the fields it stores, so they depend on the three-argument constructor having
 * run. The static helpers further down are separate SQL and table-name utilities built on
 * IDatabaseService.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.LogService;
import com.eldanex.core.service.IService;
import com.eldanex.persistence.sql.service.ISQL;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class PeerEndpoint {
	byte contactType;
	byte selfType;
	protected String ftIPClientSend;
	protected String ftPortClientSend;
	protected String ftProtocolClientSend;
	protected String ftContextClientSend;
	protected String ftIPSelfReceive;
	protected String ftPortSelfReceive;
	protected String ftProtocolSelfReceive;
	protected String ftContextSelfReceive;
	protected boolean ftSendMesg;
	boolean ftSelfGet;
	String pmIPClient;
	String pmPortClient;
	String pmProtocolClient;
	boolean ispcclient;
	IService service;
	String userid;
	String deviceid;
	/**
	 * Holds the name of the branch the constructor took plus the contact type, e.g. "EIPR-2", with
	 * "-pmipnull" added when the pm host falls back; toString starts with it.
	 */
	private String codeBlock;
	boolean isReachableIIP;
	boolean isReachableEIP;
	boolean isReachableDomain;

	public PeerEndpoint(IService service, String userid, String deviceid) {
		contactType = INetwork.PEER_BASIC;
		selfType = INetwork.PEER_BASIC;
		ftIPClientSend = "";
		ftPortClientSend = "";
		ftContextClientSend = "";
		ftIPSelfReceive = "";
		ftPortSelfReceive = "";
		ftContextSelfReceive = "";
		ftSendMesg = true;
		ftSelfGet = false;
		pmIPClient = "";
		pmPortClient = "";
		pmProtocolClient = "";
		ispcclient = false;
		codeBlock = "";
		isReachableIIP = false;
		isReachableEIP = false;
		isReachableDomain = false;
		this.service = service;
		this.userid = userid;
		this.deviceid = deviceid;

		// The three reachability flags are read first because they choose the branch below: domain
		// wins over external IP, which wins over internal IP.
		isReachableIIP = service.getContactsService().isReachableIIP(userid, deviceid);
		isReachableEIP = service.getContactsService().isReachableEIP(userid, deviceid);
		isReachableDomain = service.getContactsService().isReachableDomain(userid, deviceid);
		try {
			// If the stored peer type is missing or is not a byte, the exception is swallowed and
			// contactType keeps the PEER_BASIC value set above.
			this.contactType = Byte.parseByte(service.getContactsService().getDeviceProperty(userid, deviceid,
					INetwork.PEERTYPE));
		} catch (Exception e1) {

		}
		this.selfType = service.getNetworkService().getSelfPeerType();
		// Receive URL for a domain peer: protocol://domain:port/b4/rdx
		// DOMAIN
		if (isReachableDomain) {
			codeBlock = "DOMPR-" + contactType;
			boolean https = true;
			try {
				https = Boolean.parseBoolean(service.getContactsService().getDeviceProperty(userid, deviceid,
						INetwork.DOMAINHTTPS));
			} catch (Exception e) {
			}

			ftIPClientSend = "";
			ftPortClientSend = "";
			ftProtocolClientSend = "";
			ftIPSelfReceive = service.getContactsService().getDeviceProperty(userid, deviceid, INetwork.DOMAIN);
			ftPortSelfReceive = "" + service.getContactsService().getDevicePort(userid, deviceid);
			ftProtocolSelfReceive = https ? "https://" : "http://";
			ftContextSelfReceive = "rdx";

			ftContextClientSend = "";
			ftSendMesg = false;
			ftSelfGet = true;
			// In the three direct-reach branches the pm target copies the self-receive address, no
			// client-send address is set and ftSendMesg is false.
			pmIPClient = ftIPSelfReceive;
			pmPortClient = ftPortSelfReceive;
			pmProtocolClient = ftProtocolSelfReceive;
			// EIPR
		} else if (isReachableEIP) {
			codeBlock = "EIPR-" + contactType;
			ftIPClientSend = "";
			ftPortClientSend = "";
			ftProtocolClientSend = "";

			ftIPSelfReceive = service.getContactsService().getDeviceProperty(userid, deviceid, INetwork.EXTERNALIP);
			ftPortSelfReceive = "" + service.getContactsService().getDevicePort(userid, deviceid);
			ftProtocolSelfReceive = "http://";
			ftContextSelfReceive = "rdx";
			ftContextClientSend = "";

			ftSendMesg = false;
			ftSelfGet = true;
			pmIPClient = ftIPSelfReceive;
			pmPortClient = ftPortSelfReceive;
			pmProtocolClient = ftProtocolSelfReceive;
			// IIPR
		} else if (isReachableIIP) {
			codeBlock = "IIPR-" + contactType;
			ftIPClientSend = "";
			ftPortClientSend = "";
			ftProtocolClientSend = "";

			ftIPSelfReceive = service.getContactsService().getDeviceProperty(userid, deviceid, INetwork.INTERNALIP);

			ftPortSelfReceive = "" + service.getContactsService().getDevicePort(userid, deviceid);
			ftProtocolSelfReceive = "http://";
			ftContextSelfReceive = "rdx";
			ftContextClientSend = "";

			ftSendMesg = false;
			ftSelfGet = true;
			pmIPClient = ftIPSelfReceive;
			pmPortClient = ftPortSelfReceive;
			pmProtocolClient = ftProtocolSelfReceive;
			// self is an endpoint
		} else if (service.getPrivateCloudService().isEndpoint()) {
			// endpoint to endpoint
			if (service.getPrivateCloudService().isEndpoint(userid)) {
				codeBlock = "RLY.EP-EP-" + contactType;
				ftIPClientSend = service.getContactsService().getRELAYIP(userid, deviceid);
				ftPortClientSend = service.getContactsService().getRELAYPORT(userid, deviceid);
				ftProtocolClientSend = service.getContactsService().getRELAYProtocol(userid, deviceid);

				ftIPSelfReceive = ftIPClientSend;
				ftPortSelfReceive = ftPortClientSend;
				ftProtocolSelfReceive = ftProtocolClientSend;
				pmIPClient = ftIPSelfReceive;
				pmPortClient = ftPortSelfReceive;
				pmProtocolClient = ftProtocolSelfReceive;
				ftSendMesg = true;
				ftSelfGet = true;
				ftContextClientSend = "sfx";
				ftContextSelfReceive = "rfx";
				// endpoint to private cloud client
			} else {
				codeBlock = "RLY.EP-PCCLT-" + contactType;
				// Sending points at this node's own HTTP port on loopback, while receiving goes
				// through this node's own relay.
				ftIPClientSend = "127.0.0.1";
				ftPortClientSend = Integer.toString(service.getNetworkService().getSelfHttpPort());
				ftProtocolClientSend = "http://";
				ftIPSelfReceive = service.getContactsService().getSelfRELAYIP();
				ftPortSelfReceive = service.getContactsService().getSelfRELAYPORT();
				ftProtocolSelfReceive = service.getContactsService().getSelfRELAYProtocol();
				pmIPClient = ftIPSelfReceive;
				pmPortClient = ftPortSelfReceive;
				pmProtocolClient = ftProtocolSelfReceive;
				ftSendMesg = false;
				ftSelfGet = true;
				ftContextClientSend = "sdx";
				ftContextSelfReceive = "rdx";
			}
			// private cloud client talking to an endpoint
		} else if (service.getPrivateCloudService().isClient()
				&& service.getPrivateCloudService().isEndpoint(userid)) {
			codeBlock = "RLY.PCCLT-EP-" + contactType;
			ftIPClientSend = service.getContactsService().getRELAYIP(userid, deviceid);
			ftPortClientSend = service.getContactsService().getRELAYPORT(userid, deviceid);
			ftProtocolClientSend = service.getContactsService().getRELAYProtocol(userid, deviceid);

			// Receiving and the pm client both use this node's HTTP port on loopback, while
			// sending goes to the contact's relay.
			ftIPSelfReceive = "127.0.0.1";
			ftPortSelfReceive = Integer.toString(service.getNetworkService().getSelfHttpPort());
			ftProtocolSelfReceive = "http://";

			pmIPClient = "127.0.0.1";
			pmPortClient = Integer.toString(service.getNetworkService().getSelfHttpPort());
			pmProtocolClient = "http://";
			ftSendMesg = true;
			ftSelfGet = true;
			ftContextClientSend = "sfx";
			ftContextSelfReceive = "rfx";
			// SERVER
		} else if (service.getPrivateCloudService().isServer()) {
			codeBlock = "RLY.PCSVR-" + contactType;
			ftIPClientSend = service.getContactsService().getRELAYIP(userid, deviceid);
			ftPortClientSend = service.getContactsService().getRELAYPORT(userid, deviceid);
			ftProtocolClientSend = service.getContactsService().getRELAYProtocol(userid, deviceid);

			ftIPSelfReceive = "127.0.0.1";
			ftPortSelfReceive = Integer.toString(service.getNetworkService().getSelfHttpPort());
			ftProtocolSelfReceive = "http://";

			ftContextSelfReceive = "rfx";
			ftContextClientSend = "sfx";

			ftSendMesg = true;
			ftSelfGet = true;
			pmIPClient = ftIPSelfReceive;
			pmPortClient = ftPortSelfReceive;
			pmProtocolClient = ftProtocolSelfReceive;
			// private cloud client
		} else if (service.getPrivateCloudService().isClient()) {
			codeBlock = "RLY.PCCLT-" + contactType;
			// A plain private-cloud client uses its own relay for both directions instead of the
			// contact's relay.
			ftIPClientSend = service.getContactsService().getSelfRELAYIP();
			ftPortClientSend = service.getContactsService().getSelfRELAYPORT();
			ftProtocolClientSend = service.getContactsService().getSelfRELAYProtocol();
			ftIPSelfReceive = ftIPClientSend;
			ftPortSelfReceive = ftPortClientSend;
			ftProtocolSelfReceive = ftProtocolClientSend;

			ftContextSelfReceive = "rfx";
			ftContextClientSend = "sfx";

			ftSendMesg = true;
			ftSelfGet = true;
			pmIPClient = ftIPClientSend;
			pmPortClient = ftPortClientSend;
			pmProtocolClient = ftProtocolClientSend;
		} else {
			// Default route: the contact's relay is used for both sending and receiving.
			codeBlock = "RLY-" + contactType;
			ftIPClientSend = service.getContactsService().getRELAYIP(userid, deviceid);
			ftPortClientSend = service.getContactsService().getRELAYPORT(userid, deviceid);
			ftProtocolClientSend = service.getContactsService().getRELAYProtocol(userid, deviceid);
			ftIPSelfReceive = ftIPClientSend;
			ftPortSelfReceive = ftPortClientSend;
			ftProtocolSelfReceive = ftProtocolClientSend;

			ftContextSelfReceive = "rfx";
			ftContextClientSend = "sfx";

			ftSendMesg = true;
			ftSelfGet = true;
			pmIPClient = ftIPClientSend;
			pmPortClient = ftPortClientSend;
			pmProtocolClient = ftProtocolClientSend;
		}

		// unknown
		if (codeBlock.isEmpty()) {
			codeBlock = "UNK-" + contactType;
			if (service.getPrivateCloudService().isClient() || service.getPrivateCloudService().isServer()) {
				ftIPClientSend = service.getContactsService().getSelfRELAYIP();
				ftPortClientSend = service.getContactsService().getSelfRELAYPORT();
				ftProtocolClientSend = service.getContactsService().getSelfRELAYProtocol();
				ftIPSelfReceive = ftIPClientSend;
				ftPortSelfReceive = ftPortClientSend;
				ftProtocolSelfReceive = ftProtocolClientSend;

				ftContextSelfReceive = "rfx";
				ftContextClientSend = "sfx";

				ftSendMesg = true;
				ftSelfGet = true;
				pmIPClient = ftIPClientSend;
				pmPortClient = ftPortClientSend;
				pmProtocolClient = ftProtocolClientSend;
			} else {
				ftIPClientSend = "www.relay-host.example";
				ftPortClientSend = "80";
				ftProtocolClientSend = "https://";
				ftIPSelfReceive = ftIPClientSend;
				ftPortSelfReceive = ftPortClientSend;
				ftProtocolSelfReceive = ftProtocolClientSend;

				ftContextSelfReceive = "rfx";
				ftContextClientSend = "sfx";

				ftSendMesg = true;
				ftSelfGet = true;
				pmIPClient = ftIPClientSend;
				pmPortClient = ftPortClientSend;
				pmProtocolClient = ftProtocolClientSend;
			}

		}

		// validations
		if (pmIPClient == null || pmIPClient.isEmpty()) {
			codeBlock += "-pmipnull";
			pmProtocolClient = "https://";
			pmPortClient = "80";
			pmIPClient = "www.relay-host.example";
		}
	}

	/**
	 * This is a diagnostic summary with "<br>" and "&nbsp;" so it renders in HTML. It asks the
	 * contacts service for the device port again instead of using a stored field.
	 */
	@Override
	public String toString() {
		return codeBlock + ":" + userid + "#" + deviceid + ", port:"
				+ service.getContactsService().getDevicePort(userid, deviceid) + ", isRIIP:" + isReachableIIP
				+ ",isREIP:" + isReachableEIP + ", isRDOM:" + isReachableDomain + ", ct:" + contactType + ", st:"
				+ selfType + ", sg:" + ftSelfGet + ", contact_ctx:" + ftContextClientSend + ", self_ctx:"
				+ ftContextSelfReceive + ", sm:" + ftSendMesg + "\n<br>" + "&nbsp;&nbsp;FPS:" + ftProtocolClientSend
				+ ftIPClientSend + ":" + ftPortClientSend + "\n<br>&nbsp;&nbsp;FSG:" + ftProtocolSelfReceive
				+ ftIPSelfReceive + ":" + ftPortSelfReceive + "\n<br>&nbsp;&nbsp;PMC:" + pmProtocolClient
				+ pmIPClient + ":" + pmPortClient;
	}

	public String getReceiveURLSelfGet() {
		StringBuilder u = new StringBuilder();
		u.append(ftProtocolSelfReceive);
		u.append(ftIPSelfReceive);
		if (!ftPortSelfReceive.equalsIgnoreCase("80")) {
			u.append(":");
			u.append(ftPortSelfReceive);
		}
		// The path is added only when something comes before it, so empty protocol, host and port
		// give an empty string.
		if (u.length() > 0) {
			u.append("/");
			u.append("b4");
			u.append("/");
			u.append(ftContextSelfReceive);
		}
		return u.toString();
	}

	/**
	 * Builds the same shape as the self-get URL, but for the send side. The port is compared as a
	 * number, so "080" is also dropped, and a port that does not parse, such as an empty string,
	 * is silently left out.
	 */
	public String getReceiveURLPeerSend() {
		StringBuilder u = new StringBuilder();
		u.append(ftProtocolClientSend);
		u.append(ftIPClientSend);
		try {
			if (Integer.parseInt(ftPortClientSend) != 80) {
				u.append(":");
				u.append(ftPortClientSend);
			}
		} catch (Exception e) {
		}
		if (u.length() > 0) {
			u.append("/");
			u.append("b4");
			u.append("/");
			u.append(ftContextClientSend);
		}
		return u.toString();
	}

	/**
	 * Leaves every field at its Java default, so the URL getters and toString need the fields set
	 * some other way before use.
	 */
	public PeerEndpoint() {

	}

	/**
	 * Doubles every single quote for use inside an SQL string literal, e.g. O'Neil becomes
	 * O''Neil. Strings without a quote come back unchanged, and a null input comes back as the
	 * text "null" through StringBuilder.append.
	 */
	private static String sqlEscape(String str) {
		try {
			StringBuilder sb = new StringBuilder();
			if (str != null && str.length() > 0 && str.indexOf('\'') != -1) {
				int len = str.length();
				for (int i = 0; i < len; i++) {
					char c = str.charAt(i);
					if (c == '\'') {
						sb.append('\'');
					}
					sb.append(c);
				}
			} else {
				sb.append(str);
			}
			return sb.toString();
		} catch (Exception e) {
			return str;
		}
	}

	/**
	 * Any exception from the database becomes an empty list, so a failed query looks the same as a
	 * query with no rows.
	 */
	private static List<Map<String, String>> sqlQuery(String sql, IDatabaseService np) {
		System.currentTimeMillis();
		try {
			return np.sqlQuery(sql);
		} catch (Exception e) {
			return new ArrayList<>(0);
		}
	}

	/**
	 * Logs every row of the table at WARNING level, one map per line, numbered from 1.
	 */
	private static void printTable(String table, IDatabaseService np) {
		List<Map<String, String>> menus = sqlQuery(ISQL.select + " * " + ISQL.from + " " + table, np);
		StringBuilder sb = new StringBuilder();
		int index = 0;
		for (Map menu : menus) {
			index++;
			sb.append(index).append(menu).append("\n");
		}
		LogService
				.log(
						"[>>>>>>>>>PRINTING ISQL.table:" + table + ", np:" + np + "\n" + sb + "\n"
								+ "<<<<<<<<<<]",
						Level.WARNING);
	}

	private static List<Map<String, String>> getAllTables(IDatabaseService np) throws Exception {
		return np.sqlQuery("SHOW TABLES");
	}

	private static void printAllTables() throws Exception {

	}

	private static void printTable() {

	}

	private static void printDBInfo() {

	}

	/**
	 * Turns each result row into a map keyed by column name, in column order. The map is added to
	 * the list before it is filled, so a row that fails partway stays in the list partly filled. A
	 * failure outside a row ends the loop and keeps the rows read so far.
	 */
	private static List<Map<String, String>> extractData(ResultSet rs) {
		List<Map<String, String>> data = new LinkedList<>();
		try {
			ResultSetMetaData metaData = rs.getMetaData();
			int columnsCount = metaData.getColumnCount();
			while (rs.next()) {
				try {
					Map<String, String> record = new LinkedHashMap<>();
					data.add(record);
					for (int i = 1; i <= columnsCount; i++) {
						String columnName = metaData.getColumnName(i);
						String columnValue = rs.getString(columnName);
						record.put(columnName, columnValue);
					}
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
		return data;
	}

	/**
	 * Replaces the minus sign so a long can be used in a name, e.g. -42 becomes _42.
	 */
	private static String convertLongToString(long spaceid) {
		return Long.toString(spaceid).replace("-", "_");
	}

	/**
	 * Joins the matching table names with commas and no trailing comma; when nothing matches the
	 * result is an empty string.
	 */
	private static String getTablesWithPrefixAsCSV(String prefix, IDatabaseService np) {
		StringBuilder csv = new StringBuilder();
		List<String> tables = getTablesWithPrefix(prefix, np);
		for (Iterator<String> iterator = tables.iterator(); iterator.hasNext();) {
			String table = iterator.next();
			csv.append(table);
			if (iterator.hasNext()) {
				csv.append(",");
			}
		}
		return csv.toString();
	}

	/**
	 * Matches each row's TABLE_NAME value against the prefix, ignoring case. A query failure, or a
	 * row without that key, ends the scan and returns the names found so far.
	 */
	private static List<String> getTablesWithPrefix(String prefix, IDatabaseService np) {
		List<String> values = new LinkedList<>();
		try {
			for (Map<String, String> row : np.sqlQuery("SHOW TABLES")) {
				String value = row.get("TABLE_NAME");
				if (value.toLowerCase().startsWith(prefix.toLowerCase())) {
					values.add(value);
				}
			}
		} catch (Exception e) {
		}
		return values;
	}

	/**
	 * The minus sign becomes an underscore after the separator, so (files, -7) gives files__7 and
	 * (files, 7) gives files_7.
	 */
	private static String tableNameAndIDToString(String tablename, long id) {
		if (id < 0) {
			return tablename + "_" + Long.toString(id).replace("-", "_");
		} else {
			return tablename + "_" + id;
		}
	}

	/**
	 * Replaces every hyphen, e.g. (t, a-b) gives t_a_b; a null id throws.
	 */
	private static String tableNameAndIDToString(String tablename, String id) {
		return tablename + "_" + id.replaceAll("-", "_");
	}
}
