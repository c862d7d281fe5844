/*
 * Moves sync rules to and from an XML file in the configuration directory, and also serves as a
 * Persistence provider built over a database service. exportRules writes the sync poll time, the
 * rules held by the sync service under xmlRules, and the sync-type spaces with their members and
 * options under dbRules. importRulesFromFile reads that file back: it sets the poll time,
 * recreates xml rules through SyncRuleManager, and adds each db rule's space only when no space
 * with its derived id exists. The service constructor serves the import and export side, while the
 * private database constructor builds the four stores returned by the Persistence getters.
 */
package com.eldanex.core.impl;

import com.eldanex.persistence.sql.file.SqlUtils;
import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.LogService;
import com.eldanex.base.xml.Node;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.core.service.IService;
import com.eldanex.persistence.sql.service.ISQL;
import com.eldanex.persistence.sql.service.store.AttributeStore;
import com.eldanex.persistence.sql.service.store.EntryStore;
import com.eldanex.persistence.sql.service.store.ObjectStore;
import com.eldanex.persistence.sql.service.store.Persistence;
import com.eldanex.persistence.sql.service.store.RecordFacade;

import java.io.File;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class SyncImpexHelper implements Persistence {

	private IService service;
	private IDatabaseService database;

	SyncImpexHelper(IService service) {
		this.service = service;
	}

	/**
	 * Saves all the sync rules in xml format to a file
	 */
	void exportRules() throws Exception{
		XMLObject xmlobj = new XMLObject();
		
		xmlobj.addValue("", ISpace.SPACE_OPTION_SYNC_POLLTIME, Integer.toString(service.getSyncService().getPollTime()));
		
		Node xmlrules = xmlobj.createPath("xmlRules");
		
		// Each rule is a raw map whose "device" entry is a collection of device maps and whose
		// "options" entry is a string map; a failure inside one rule is logged and the loop moves
		// to the next rule.
		for (Map rule : service.getSyncService().getRules()) {
			try {
				String net = rule.get(ISpace.SUBJECT).toString();
				String owner;
				// A missing OWNER makes toString throw, so the rule is exported as owned by this
				// user.
				try { 
					owner = rule.get(ISpace.OWNER).toString(); 
				} catch (Exception e) {
					owner = service.getUserService().getSelfID();
				}
				
				Node r = xmlobj.createNode(xmlrules.getPath(), "RULE");

				xmlobj.addValue(r.getPath(), ISpace.SUBJECT, net.trim());
				xmlobj.addValue(r.getPath(), ISpace.OWNER, owner.trim());
				
				// Concatenation turns a missing MODIFIED into the text "null" rather than failing.
				xmlobj.addValue(r.getPath(), "MODIFIED", rule.get(ISpace.MODIFIED) + "");
				
				Node node = xmlobj.createNode(r.getPath(), "DEVICES");
				

				// Bad or missing device or option data is skipped silently, leaving an empty
				// DEVICES or OPTIONS node under the rule.
				try {
					Collection<Map<String, String>> devices = (Collection<Map<String, String>>) rule.get("device");
					for (Map<String,String> device : devices) {
						Node device1 = xmlobj.createNode(node.getPath(), "DEVICE");
						for (String key : device.keySet()){
							xmlobj.addValue(device1.getPath(), key, device.get(key));
						}
					}
				} catch (Exception e) {
					// NA
				}

				Node options = xmlobj.createNode(r.getPath(), "OPTIONS");
				
				try {
					Map<String,String> options1 = (Map<String,String>) rule.get("options");
					for (String key : options1.keySet()){
						xmlobj.addValue(options.getPath(), key, options1.get(key));
					}
				} catch (Exception e) {
					//NA
				}

			}  catch (Exception e) {
				LogService.log("EXPN.failed to export xml rule. Error: " + e.getMessage() + '\n', Level.SEVERE);
			}
		}
		
		Node dbrules = xmlobj.createPath("dbRules");
		
		for (Map<String, String> rule : service.getSpaceService().getSpaces(ISpace.SPACE_TYPE_SYNC)) {
			try {
				// Unlike xml rules, a missing OWNER here aborts the whole rule, which is then
				// logged together with its map.
				String net = rule.get(ISpace.SUBJECT).toString();
				String owner = rule.get(ISpace.OWNER).toString();
				
				Node r = xmlobj.createNode(dbrules.getPath(), "RULE");

				xmlobj.addValue(r.getPath(), ISpace.SUBJECT, net.trim());
				xmlobj.addValue(r.getPath(), ISpace.OWNER, owner.trim());
				
				xmlobj.addValue(r.getPath(), "MODIFIED", rule.get(ISpace.MODIFIED) + "");
				Node node = xmlobj.createNode(r.getPath(), ISpace.SPACE_OPTION_SYNC_DEVICES);
				

				try {
					Collection<Map<String, String>> devices = service.getSpaceService().getMembers(rule.get(ISpace.SPACEID));
					for (Map<String,String> device : devices) {
						Node device1 = xmlobj.createNode(node.getPath(), ISpace.SPACE_OPTION_SYNC_DEVICE);
						for (String key : device.keySet()){
							xmlobj.addValue(device1.getPath(), key, device.get(key));
						}
					}
				} catch (Exception e) {
					// NA
				}

				Node options = xmlobj.createNode(r.getPath(), "OPTIONS");
				
				try {
					Map<String,String> options1 = service.getSpaceService().getSpaceOptions(rule.get(ISpace.SPACEID));
					for (String key : options1.keySet()){
						xmlobj.addValue(options.getPath(), key, options1.get(key));
					}
				} catch (Exception e) {
					//NA
				}

			}  catch (Exception e) {
				LogService.log("EXPN.failed to export db rule. Error: " + e.getMessage() + '\n' + rule, Level.SEVERE);
			}
		}

		
		// Nothing is written until every rule has been processed, so per-rule failures never stop
		// the file from being saved.
		xmlobj.save(getImpexFile());
	}

	/**
	 * Imports the sync poll time and the sync rules from xml
	 */
	private void importRules(XMLObject rules) throws Exception {
		
		// import sync options first
		try {
			// The poll time is applied before any rule, and a missing or non-numeric value leaves
			// the current poll time unchanged.
			int pollTime = Integer.parseInt(rules.getNodeText("/" + ISpace.SPACE_OPTION_SYNC_POLLTIME));
			service.getSyncService().setPollTime(pollTime);
		} catch (Exception e) {
			// NA
		}

		// import xml rules
		List<Node> imports = rules.getNodes("/xmlRules//RULE");
		for (Node rule : imports) {
			try {
				// Each rule is parsed and created on its own, so one malformed rule is skipped
				// silently without stopping the rest.
				Map<String, Object> readRule = SyncRuleManager.getInstance(service).readRule(rules, rule);

				Map<String, String> options = (Map<String, String>) readRule.get("options");
				
				String name = readRule.get(ISpace.SUBJECT).toString();
				String owner = readRule.get(ISpace.OWNER).toString();
				Collection<Map<String, String>> selfDevices = (Collection<Map<String, String>>) readRule.get("device");
				SyncRuleManager.getInstance(service).createRule(owner, name, selfDevices, options);
			} catch (Exception e) {
				// NA
			}
		}
		
		// import db rules
		imports = rules.getNodes("/dbRules//RULE");
		for (Node rule : imports) {
			try {
				Map<String, Object> readRule = SyncRuleManager.getInstance(service).readRule(rules, rule);

				Map<String, String> options = (Map<String, String>) readRule.get("options");
				
				String name = readRule.get(ISpace.SUBJECT).toString();
				String owner = readRule.get(ISpace.OWNER).toString();
				Collection<Map<String, String>> selfDevices = (Collection<Map<String, String>>) readRule.get("device");

				// The space id comes from the options' UID and the rule name; if options is null
				// the lookup throws and the rule is skipped, and an existing space is left as it
				// is.
				if (service.getSpaceService().getSpaceById(service.getSyncService().getSyncSpaceId(options.get("UID"), name)).isEmpty()) {
					// create the space locally
					service.getSpaceService().addSpace(null, service.getSyncService().getSyncSpaceId(options.get("UID"), name), owner, name, 
							"Backup/Sync files",selfDevices 
							,new LinkedList<Map<String,String>>(), options, ISpace.SPACE_TYPE_SYNC, new Date().getTime(), false, false);
				} else {
					continue;
				}
			} catch (Exception e) {
				// NA
			}
		}

	}	
	
	/**
	 * A missing file is not an error: the call simply returns without importing.
	 */
	void importRulesFromFile() throws Exception {
		File f = getImpexFile();
		// import
		if (f.exists()) {
			XMLObject rules = new XMLObject(f);
			importRules(rules);
		}

	}
	
	private static File getImpexFile() {
		File f = new File(
				DownloadService.getConfDir(),
				"sync-impex.xml"
				);
		return f;
	}
	
	private SyncImpexHelper(IDatabaseService sqlservice) throws Exception{
		// The stores are built from this.database, so the field must be set before initHelpers
		// runs.
		this.database = sqlservice;
		initHelpers();
	}

	private EntryStore queryHelper;
	private AttributeStore schemaHelper;
	private ObjectStore rowHelper;
	private RecordFacade indexHelper;

	// Persistence code
	
	private void initHelpers() {
		// If any store constructor throws, that store and the ones after it stay null, and their
		// getters return null.
		try {
			this.queryHelper = new EntryStore(this, this.database);
			this.schemaHelper = new AttributeStore(this.database);
			this.rowHelper = new ObjectStore(this, this.database);
			this.indexHelper = new RecordFacade(this.database);			
		} catch (Exception e) {}
	}

	@Override
	public final EntryStore getEntryStore() {
		return this.queryHelper;
	}

	@Override
	public final AttributeStore getAttributeStore() {
		return this.schemaHelper;
	}

	@Override
	public final ObjectStore getObjectStore() {
		return this.rowHelper;
	}

	@Override
	public final RecordFacade getRecordFacade() {
		return this.indexHelper;
	}

	@Override
	public final void dispatch(String topic) {
		SqlUtils.printTable(topic,database);
	}

	@Override
	public final void release() {
	}

	/**
	 * Doubles each single quote for SQL text, so O'Neil becomes O''Neil; strings without a quote
	 * are returned as they are, and null comes back as the text "null" because StringBuilder
	 * appends it that way.
	 */
	private static String escapeQuotes(String input) {
		try {
			StringBuilder buff = new StringBuilder();
			if ((input != null) && (input.length() > 0) && (input.indexOf('\'') != -1)) {
				int x = input.length();
				char item;
				for (int i = 0; i < x; i++) {
					item = input.charAt(i);
					if (item == '\'') buff.append('\'');
					buff.append(item);
				}
			} else buff.append(input);
			return buff.toString();
		} catch (Exception e) {
			return input;
		}
	}

	/**
	 * A failed query yields an empty list instead of an exception.
	 */
	private static List<Map<String, String>> querySql(String sql, IDatabaseService np) {
		System.currentTimeMillis();
		try {
			return np.sqlQuery(sql);
		} catch (Exception e) {
			return new ArrayList<Map<String, String>>(0);
		}
	}

	/**
	 * Logs every row of a table numbered from 1, for example "1{ID=5}", at WARNING level.
	 */
	private static void logTable(String table, IDatabaseService np) {
		List<Map<String, String>> rqstrs = querySql(ISQL.select + " * " + ISQL.from + " " + table, np);
		int a = 0;
		StringBuilder buff = new StringBuilder();

		for (Map<String, String> rc : rqstrs) {
			a++;
			buff.append(a).append(rc).append('\n');
		}

		LogService.log("[>>>>>>>>>PRINTING ISQL.table:" + table + ", np:" + np + '\n' + buff + '\n' + "<<<<<<<<<<]", Level.WARNING);
	}

	private static List<Map<String, String>> listTables(IDatabaseService np) throws Exception {
		return np.sqlQuery("SHOW TABLES");
	}

	private static void noopStepJ() throws Exception{
		
	}

	private static void noopStepK(){}

	private static void noopStepL(){}
	
	
	/**
	 * Each row becomes a LinkedHashMap keyed by column name in column order; the map is added
	 * before it is filled, so a column read that throws leaves a partial row in the list, and a
	 * metadata failure returns an empty list.
	 */
	private static List<Map<String, String>> toMaps(ResultSet resultset) {
		List<Map<String, String>> map = new LinkedList<Map<String, String>>();
		try {
			ResultSetMetaData rsmd = resultset.getMetaData();

			int columcount = rsmd.getColumnCount();
			while (resultset.next()) {
				try {
					Map<String, String> rec = new LinkedHashMap<String, String>();
					map.add(rec);
					for (int a = 1; a <= columcount; a++) {
						String columname = rsmd.getColumnName(a);
						rec.put(columname, resultset.getString(columname));
					}
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
		return map;
	}


	/**
	 * For example, -42 becomes "_42".
	 */
	private static String toSafeIdSuffix(long id) {
		return Long.toString(id).replace("-", "_");
	}

	/**
	 * Joins matching table names with commas and no trailing comma, for example "t_a,t_b"; no
	 * matches give an empty string.
	 */
	private static String joinMatchingTables(String prefix, IDatabaseService np) {
		StringBuilder buff = new StringBuilder();

		Iterator<String> i = findTablesWithPrefix(prefix, np).iterator();
		while (i.hasNext()) {
			String a = i.next();
			buff.append(a);
			if (i.hasNext()) buff.append(",");
		}
		return buff.toString();
	}

	/**
	 * Matching ignores case; if the query fails or a row lacks TABLE_NAME, the tables gathered up
	 * to that point are returned.
	 */
	private static List<String> findTablesWithPrefix(String prefix, IDatabaseService np) {
		List<Map<String, String>> x;
		String tablename;
		List<String> tables = new LinkedList<String>();
		try {
			x = np.sqlQuery("SHOW TABLES");

			for (Map<String, String> y : x) {
				tablename = y.get("TABLE_NAME");
				if (tablename.toLowerCase().startsWith(prefix.toLowerCase())) tables.add(tablename);
			}
		} catch (Exception e) {
		}
		return tables;
	}

	/**
	 * Negative ids get a doubled underscore: ("t", -5) gives "t__5" and ("t", 7) gives "t_7".
	 */
	private static String appendLongSuffix(String prefix, long id) {
		// negative ids get their minus sign replaced by an underscore
		if (id < 0) return prefix + "_" + toSafeIdSuffix(id);
		else return prefix + "_" + id;
	}

	private static String appendStringSuffix(String prefix, String id) {
		// All hyphens become underscores, so ("t", "a-b") gives "t_a_b".
		return prefix + "_" + id.replaceAll("-", "_");
	}

	/**
	 * Leaves service, database and all four stores null.
	 */
	public SyncImpexHelper() {
		
	}
}
