/*
 * Collects SQL keyword fragments and table names as enums, each constant carrying the exact text
 * to splice into a statement through getText or getTableName.
 */
package com.eldanex.persistence.sql.file;

public interface SqlDefinitions {
    /**
     * The padding in each text is part of the contract: verbs end in a space, clauses and data
     * types are wrapped in spaces, and union, table and index have none, so callers add their own
     * spacing; where plus "x" gives " where x", while table plus "x" gives "tablex".
     */
    enum SqlKeyword {
        create("create "),
        select("select "),
        delete("delete "),
        alter("alter "),
        drop("drop "),
        update("update "),
        insert("insert "),
        merge("merge "),
        union("union"),
        table("table"),
        index("index"),
        
        //DATA_TYPES
        varchar(" varchar "), 
        longtext(" longtext "), 
        tinyint(" tinyint "), 
        /**
         * The constant integer emits int, and count emits a full count(*) expression.
         */
        integer(" int "), 
        bigint(" bigint "),
        
        //clauses:
        from(" from "),
        where(" where "),
        exists(" exists "),
        and(" and "),
        not(" not "),
        limit(" limit "),
        like(" like "),
        orderby(" order by "),
        
        count(" count(*) ");
          
        private final String text;
     
        private SqlKeyword(final String text) {
            this.text = text;
        }
     
        public final String getText() {
            return text;
        }
    }
    //================================================================================
    enum TableName {
        xferlog("xferlog"),
        spaces("spaces"),
        options("options"),
        members("members"),
        sentspaces("sentspaces"),
        files("files"),
        filesdeleted("filesdeleted"),
        
        syncfolders("syncfolders"),
        preferences("preferences1"),
        messagespendingsend("messages_pendingsend"),
        messagesfiles ("messages_files"),
        options5 ("options5"),
        
        //================================================================================
        spacefiles("space_files"),
        spacemembers("space_members"),
        spacexferlogout("space_xferlog_out"),
        spacexferlogin("space_xferlog_in"),
        spacesyncfolders("space_syncfolders"),
        spacemessages("space_messages"),
        spaces5("spaces5"),
        //================================================================================
        members5("members5"),
        messages5("messages5"),
        files5("files5"),
        filesstatuspendingsend("files_status_pendingsend"),
        filesstatusfailed("files_status_failed"),
        filesstatuspendingrcv("files_status_pendingrcv"),
        compression("compression"),
        errors("errors");
                
        /**
         * Constant names do not always equal the stored names: preferences maps to preferences1,
         * messagespendingsend to messages_pendingsend and spacefiles to space_files, so code must
         * use getTableName rather than name().
         */
        private final String tableName;
		TableName(String tableName){
        	this.tableName = tableName;
        }
        public final String getTableName(){
        	return this.tableName;
        }
    }
}
