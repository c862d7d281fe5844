/*
 * Keeps usage metrics as name/value text rows in a SQL table, with the name as primary key. The
 * constructor creates the table if it does not exist. put inserts or updates depending on whether
 * get2 finds the name, get2 reads one value, and getAll reads every row into a map. Names and
 * values are written into SQL text with single quotes doubled. Database errors are swallowed:
 * writes silently do nothing, and reads return null or an empty or partial map.
 */
package com.eldanex.usage.client.impl;

import com.eldanex.base.service.IDatabaseService;
import com.eldanex.persistence.sql.service.ISQL;
import com.eldanex.usage.client.IUsage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class UsageTable {
    
    private final IDatabaseService database;
    /**
     * Concatenated directly into every statement, so it must stay a plain identifier.
     */
    private String tableName = "usage";
    
	public UsageTable(IDatabaseService database){
		this.database = database;
        createTable();
    }
    	
    private void createTable() {
        try {
                    // Both columns hold at most 75 characters and are NOT NULL; NAME as primary
                    // key allows one row per metric.
                    String	  	sqlTable  = ISQL.create + " " + ISQL.table + " if not exists " + tableName + 
			    	            " (" + 
			    	            	IUsage.NAME + 
			    	                " " +
			    	                ISQL.varchar + 
			    	                "(" + 
			    	                	"75" + 
			    	                ") NOT NULL" + 
			    	                ", " +
			    	                IUsage.VALUE +
			    	                " " +
			    	                ISQL.varchar + 
			    	                "(" + 
			    	                	"75" +
			    	                ") NOT NULL" +
			    	                ", " +
			    				" primary key(" + IUsage.NAME + ")" +
			    				")";
                    database.sqlExecute(sqlTable);
        } catch (Exception ex) { 
            	
        }
    }
    
    // doubles single quotes so values cannot break out of the SQL string literal
    private static String escape(String text){
    	return text == null ? null : text.replace("'", "''");
    }
    
    public final void put(String name, String value){
    	// get2 also returns null on a read error, so a failed read leads to an insert attempt. If
    	// the row exists, the primary key makes that insert fail silently.
    	if (get2(name) == null) {
	    	try{
	            final String inputSqlPreamble = "insert into " + tableName + " (" + 
	                                IUsage.NAME + "," +
	                                IUsage.VALUE + ")";	    
	            String inputSql =  inputSqlPreamble + " VALUES ";
	            inputSql +=  "('" + escape(name) + "'," + "'" + escape(value) + "')";
	            database.sqlExecute(inputSql);
	    	}catch(Exception e){
	    	}
	    } else {
	    	try{
	            // ISQL.update and ISQL.where are joined to their neighbours without added spaces,
	            // so those constants must carry their own spacing.
	            String input =  ISQL.update + tableName + 
	            	 " SET " + IUsage.VALUE + "=" +  "'" + escape(value) + "'" +
	                     ISQL.where + IUsage.NAME + "=" + "'" + escape(name) + "'";
	            
	
	            database.sqlExecute(input);
	    	}catch(Exception e){
	    	}
	    }	    	
    }
    

    public final String get2(String name){
        try{
            final String sql = ISQL.select + " * " +
                           ISQL.from + tableName + 
                           " WHERE" +
                           " " + IUsage.NAME + 
                           " =" + "'" + escape(name) + "'";

            
            
            // Only the first row is used, and the primary key allows at most one. An empty result
            // makes get(0) throw, which becomes null, so "not found" and "query failed" look the
            // same.
            List sqlQueryResults = database.sqlQuery(sql);
            Map resultsMap = (Map) sqlQueryResults.get(0); 
            // The value is looked up under the exact key VALUE, so the result rows must be keyed
            // by column names in that case.
            String returnData = (String)resultsMap.get(IUsage.VALUE.toString());
            return returnData;
            
        }catch(Exception ex){
            return null;
        }

    }
    
    
	public final Map<String, String> getAll(){
		// Raw map filled row by row. If reading fails partway, the rows already copied are still
		// returned.
		Map returnMap = new HashMap();
	    try{
	        final String sql = ISQL.select + " * " +
	                       ISQL.from + tableName;
	        
	        List sqlQueryResults = database.sqlQuery(sql);
	        Iterator sqlQueryResultsIterator = sqlQueryResults.iterator();
	        while(sqlQueryResultsIterator.hasNext()){
	            Map currentMap = (Map)sqlQueryResultsIterator.next();
	            // Names never repeat here because NAME is the primary key.
	            returnMap.put(currentMap.get(IUsage.NAME), currentMap.get(IUsage.VALUE));
	        }
	        
	    }
	    catch(Exception ex){}
	    
		return returnMap;
	}
    
 
    
    
}
