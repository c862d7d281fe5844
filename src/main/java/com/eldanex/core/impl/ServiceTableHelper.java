/*
 * Static helpers for working with an IDatabaseService and building table names. Query wrappers
 * turn failures into empty or partial results. Tables are listed with SHOW TABLES and filtered by
 * a case-insensitive name prefix taken from the TABLE_NAME column. A JDBC ResultSet can be turned
 * into rows that keep column order, and single quotes can be doubled for SQL literals. Names are
 * built as prefix, underscore and id, with '-' turned into '_'. The instance form holds an
 * IService that pullUpdates uses to ask a remote node for seven days of updates, throttled per
 * user and device.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.LogService;
import com.eldanex.base.util.TaskFloodExecutionGuard;
import com.eldanex.base.xml.XMLUtil;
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

/**
 * Helper methods for database tables and update requests.
 */
public final class ServiceTableHelper {
    
    // the service this class belongs to
    IService service;
    
    /**
     * pullUpdates needs this constructor; with the no-argument one the service stays null.
     */
    public ServiceTableHelper(IService sb){
        this.service=sb;
    }
    
    /**
     * Send a request to the node to push the updates of the last 7 days
     * @throws Exception 
     */
    private void pullUpdates(String id,String deviceID) throws Exception{
	    
	    // Requests for one fixed account id, compared ignoring case, are never sent.
	    if(id.equalsIgnoreCase("support@vendor.example")){return;}
	    // The guard key joins the id and device id, so throttling applies to each user and device
	    // pair separately. When the guard refuses with its 2000 ms argument, nothing is sent.
	    if(!TaskFloodExecutionGuard.allow("pullUpdates-" + id + deviceID, 2000L)){return;}
	    // issue command to send data of the last 7 days
	    service.getMessageService().sendMessage(id,deviceID, IMessage.MSG_SEND_UPDATES,XMLUtil.xmlTag("days", "7"));
	    
    }

    public ServiceTableHelper(){}
    
    /**
     * Escape single quotes
     */
    private static String escapeQuotes(String text) {
        // Starts as the input, so if an exception occurs the original text is returned unchanged.
        String result = text;
        try{
            StringBuilder filtered = new StringBuilder();
            // The text is rebuilt only when it contains a quote; each quote is doubled, so it's
            // becomes it''s. Otherwise the text is appended as is, and a null text comes back as
            // the string "null" through StringBuilder.append.
            if ((text != null) && (text.length() > 0) && (text.indexOf('\'') != -1)) {
                    char c;
                    int len = text.length();
                    for (int i = 0; i < len; i++) {
                            c = text.charAt(i);
                            if (c == '\'') {
                                    filtered.append('\'');
                            }
                            filtered.append(c);
                    }
            }else {
                filtered.append(text);
            }
            result=filtered.toString();
        }catch(Exception e){}
	return result;
    }

    /**
     * Any exception from the query is swallowed and an empty list is returned, so callers cannot
     * tell a failure from a table with no rows.
     */
    private static List<Map<String,String>> queryQuietly(String sql,IDatabaseService ns){
    	long t1=System.currentTimeMillis();
    	try{
    		return ns.sqlQuery(sql);
    	}catch(Exception e){
    		
    	}
     	return new ArrayList<>(0);
    }
    
   private static void printTable(String table,IDatabaseService np){
      // Goes through queryQuietly, so a missing table logs an empty body instead of throwing.
      List<Map<String, String>> result  = queryQuietly(ISQL.select+" * "+ISQL.from+" "+table,np);
      StringBuilder sb=new StringBuilder();
      int i=0;
       // Rows are numbered from 1 with no separator: two rows give "1{...}" and "2{...}" on
       // separate lines.
       for (Map<String,String>k:result) {
           sb.append(++i).append(k).append("\n");
       }
       LogService.log("[>>>>>>>>>PRINTING ISQL.table:"+table+", np:"+np+"\n"+sb.toString()+"\n<<<<<<<<<<]",Level.WARNING);
    }
    
    private static List<Map<String, String>> listTables(IDatabaseService ns) throws Exception{
        return ns.sqlQuery("SHOW TABLES");
    }
    
    private static void idleOne() throws Exception{
    }

    private static void idleTwo(){
    }
    
    private static void idleThree(){
    }
    
    /**
     * Read the result set to a table
     */
    private static List<Map<String,String >>toRows(ResultSet rs){
        
        // A LinkedList of LinkedHashMaps, so both row order and column order are kept.
        List<Map<String,String>> rows = new LinkedList<>();
        try {
            
            ResultSetMetaData m;
            int c;
            
            // If the metadata cannot be read, the outer catch returns the empty list.
            c=(m=rs.getMetaData()).getColumnCount();
            
            while(rs.next()){
                
                try{
                    Map<String,String>record=new LinkedHashMap<>();
                    // The record is added before its columns are filled, so a column that fails
                    // leaves a partly filled row in the result, and reading continues with the
                    // next row.
                    rows.add(record);
                    
                    for (int i = 1; i <=c; i++) {
                        String key=m.getColumnName(i);
                        // Values are read by column name, not index. When two columns share a
                        // name, the later one overwrites the earlier one in the map.
                        record.put(key,rs.getString(key));
                    }
                }catch(Exception e){
                }
            }
        }catch(Exception e){
        }
        return rows;
    }
    
    private static String encodeSuffix(long id){
        // Negative ids get '_' instead of '-': -42 becomes "_42", and 42 stays "42".
        String sid=Long.toString(id);
        sid=sid.replace("-", "_");
        return sid;
    }
    private static String joinTableNames(String substring,IDatabaseService np){
        
        StringBuilder sb=new StringBuilder();
        // Joins the matches with commas and no spaces, for example "t_1,t_2". With no match, the
        // result is the empty string.
        Iterator<String> i=findTablesWithPrefix(substring,np).iterator();
        while (i.hasNext()){
            sb.append(i.next());
            if(i.hasNext()){
                sb.append(",");
            }
        }
        
        return sb.toString();
    }
    
    private static List<String> findTablesWithPrefix(String substring,IDatabaseService np){
        List<String> result=new LinkedList<>();
        try{
            // Each row must have a TABLE_NAME column. A row without one throws, and the catch
            // returns only the matches found so far.
            for (Map<String, String> r:np.sqlQuery("SHOW TABLES")){
                String tableName=r.get("TABLE_NAME");
                String match=(tableName).toLowerCase();
                // Both sides are lowercased, so the match ignores case, but the name is added in
                // its original case.
                if(match.startsWith(substring.toLowerCase())){
                    result.add(tableName);
                }
            }
        }catch(Exception e){
        }
        
        return result;
    }

    private static String appendId(String prefix, long rootid) {
        
        String id=null;
        // Prefix "t" with rootid -5 gives "t__5", and with 7 gives "t_7". The negative branch
        // keeps the sign as an extra underscore.
        if(rootid<0){
            String suffix=Long.toString(rootid);
            id=prefix+"_"+suffix.replace("-", "_");
        }else{
            id=prefix+"_"+rootid;
        }
        return id;
    }

    private static String appendSuffix(String prefix, String suffix) {
        // replaceAll treats "-" as a regex, which here matches only a literal hyphen: prefix "p"
        // with "a-b" gives "p_a_b".
        suffix=suffix.replaceAll("-", "_");
        return prefix+"_"+suffix;
    }

}
