package com.eldanex.persistence.sql.files;

import com.eldanex.persistence.sql.file.SqlUtils;
import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.PagedResult;
import com.eldanex.persistence.sql.service.ISQL;
import com.eldanex.persistence.sql.service.store.Persistence;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public final class SqlMessageStore implements ISQL {
    private IDatabaseService database;
    private Persistence service;

    public SqlMessageStore(Persistence service,IDatabaseService database)
    {
        this.database=database;
        this.service=service;
        // Only the shared pending table is made here. Per-space message tables are made when a
        // message is first added.
        this.createPendingSendTable();

    }

    /**
     * escape a value for use inside a quoted sql literal; null is kept as null
     * @param value
     * @return
     */
    private static String escape(final String value)
    {
        // Concatenating null into a quoted literal yields the text 'null', not SQL NULL.
        return value==null?null:SqlUtils.escapeSql(value);
    }

    /**
     * tell whether name is one of the columns of the message table
     * @param name
     * @return
     */
    private static boolean isMessageColumn(final String name)
    {
        // Column names cannot go through the literal escape, so orderby is checked against this
        // fixed list, ignoring case, before it is placed in the query.
        final String[] columns={IMessage.MESGID,ISpace.SPACEID,IUser.USERID,IUser.DEVICEID,IMessage.DESCRIPTION,
                IMessage.FLOW,IMessage.CREATED,IMessage.MODIFIED,IMessage.STATUS_READ,IMessage.HASFILES};
        for(String column:columns)
        {
            if(column.equalsIgnoreCase(name))
                return true;
        }
        return false;
    }

    /**
     * create message table for spaceid
     * @param spaceid
     */
    public final void createMessageTable(long spaceid) {
        try {
            final String sql = create+" " + table + " if not exists " + SqlUtils.appendLongSuffix(TABLE_MESSAGES5, spaceid)
                    +" ("+IMessage.MESGID+" "+bigint+" NOT NULL, "
                    +ISpace.SPACEID+" "+bigint+" NOT NULL, "
                    +IUser.USERID+" "+varchar+"(75) NOT NULL, "
                    +IUser.DEVICEID+" "+varchar+"(75) NOT NULL, "
                    +IMessage.DESCRIPTION+" "+longtext+", "
                    +IMessage.FLOW+ " " + tinyint  +" NOT NULL, "
                    +IMessage.CREATED + " " + bigint + " " + " NOT NULL, "
                    +IMessage.MODIFIED + " " + bigint+ ","
                    +IMessage.STATUS_READ + " " + tinyint+","
                    +IMessage.HASFILES + " " + tinyint+", "
                    +"primary key("
                     +IMessage.MESGID
                    +"))";
                    database.sqlExecute(sql);
            } catch (final Throwable e) {
                // ignore
        }
    }

    private void createPendingSendTable()
    {
        try {
            // The composite key allows one pending row per space, message, user and device.
            final String sql = create+" " + table + " if not exists " + TABLE_MESSAGESPENDINGSEND
                    +" ("+ISpace.SPACEID+" "+bigint+" NOT NULL, "
                    +IMessage.MESGID+" "+bigint+" NOT NULL, "
                    +IUser.USERID+" "+varchar+"(75) NOT NULL, "
                    +IUser.DEVICEID+" "+varchar+"(40) NOT NULL,"
                    +IMessage.CREATED+" "+bigint+"  NOT NULL, "
                    +IMessage.STATUS_DELIVERY+" "+tinyint+", "
                    +"primary key("
                    +ISpace.SPACEID+","
                    +IMessage.MESGID+","
                    +IUser.USERID+","
                    +IUser.DEVICEID
                    +"))";
            database.sqlExecute(sql);

        } catch (final Throwable e) {
            // ignore
        }

    }



    /**
     * Each step has its own try, so a failed drop still clears the pending rows of the space.
     */
    public final void dropMessageTable(long spaceid) {
        try {
            String sql="" + drop +" " + table +" "+ SqlUtils.appendLongSuffix(TABLE_MESSAGES5,spaceid);
            database.sqlExecute(sql);
        } catch (final Exception e) {
            // ignore
        }
        try {
            String sql="" + delete +" " + from +" "+ TABLE_MESSAGESPENDINGSEND +" "+where+" "+ISpace.SPACEID+"="+spaceid;
            database.sqlExecute(sql);
        } catch (final Exception e) {

        }
    }


    public final Map<String,String> addMessage(
            final long spaceid,
            final long mesgid,
            final String userid,
            final String devicename,
            final String description,
            final byte flow,
            final byte hasfiles)
    {
        // The per-space table must exist before getMessage queries it. The create statement uses
        // "if not exists", so calling it on every add only costs a statement.
        this.createMessageTable(spaceid);
        // A message id that already exists returns the stored row unchanged. Nothing is inserted
        // and no pending rows are added, so repeating a call is harmless, but differing fields in
        // the repeat are dropped.
        Map<String,String> dupRow=getMessage(spaceid,mesgid);
        // if duplicate row, return duplicate row.
        if(!dupRow.isEmpty())
            return dupRow;

        String sql;
        // Created and modified start equal, in milliseconds since the epoch.
        final long time = new Date().getTime();
        StringBuilder sb;
        sb = new StringBuilder();
        sb.append("insert into ").append(SqlUtils.appendLongSuffix(TABLE_MESSAGES5, spaceid));
        sb.append(" (");
        sb.append(IMessage.MESGID).append(",").append(ISpace.SPACEID).append(",").append(IUser.USERID).append(",").append(IUser.DEVICEID).append(",").append(IMessage.DESCRIPTION);
        sb.append(",").append(IMessage.FLOW).append(",").append(IMessage.CREATED).append(",").append(IMessage.MODIFIED).append(",").append(IMessage.STATUS_READ).append(",").append(IMessage.HASFILES);
        sb.append(")");
        sb.append(" ");
        sb.append(" VALUES (");
        sb.append(mesgid).append(",").append(spaceid).append(",'").append(SqlUtils.escapeSql(userid)).append("','").append(SqlUtils.escapeSql(devicename)).append("','").append(SqlUtils.escapeSql(description)).append("'");
        sb.append(",").append(flow).append(",").append(time).append(",").append(time);
        // Read status starts at 0.
        sb.append(",0");
        sb.append(",").append(hasfiles);
        sb.append(")");
        sql = sb.toString();
        try {
            this.database.sqlExecute(sql);
        } catch (Throwable e) {
            // The failure is rethrown unchecked, and the pending rows are not created for a
            // message whose insert failed.
            throw new RuntimeException("Unable to add message:"+spaceid+", msgid:"+mesgid+", err:"+e.getMessage());
        }

        // Pending send rows are written only for flow 1. Other flows are stored without delivery
        // tracking.
        if(flow==1)
            addPendingSends(spaceid,mesgid);


        // Reads the row back so the caller gets the values as the database stored them, in the
        // same map form as the duplicate case.
        dupRow=this.getMessage(spaceid,mesgid);
        return dupRow;
    }

    /**
     * create pending send rows for space message to all users who can see
     * @param spaceid
     * @param mesgid
     */
    private void addPendingSends(long spaceid,long mesgid)
    {
        // Each privilege row gets its own insert. The RuntimeException thrown below is caught by
        // the outer catch, so one failed row, for example a user and device listed twice and
        // hitting the composite key, is printed and the remaining rows are still written.
        List<Map<String,String>> privs=service.getAttributeStore().getAttributes(spaceid);
        for(Map<String,String> priv:privs) {
            try {
                String userid, devicename, sql;
                userid = priv.get(IUser.USERID);
                devicename = priv.get(IUser.DEVICEID);
                final long time = new Date().getTime();
                StringBuilder sb;
                sb = new StringBuilder();
                sb.append("insert into ").append(TABLE_MESSAGESPENDINGSEND);
                sb.append(" (");
                sb.append(ISpace.SPACEID).append(",").append(IMessage.MESGID);
                sb.append(",").append(IUser.USERID).append(",").append(IUser.DEVICEID);
                sb.append(",").append(IMessage.CREATED).append(",").append(IMessage.STATUS_DELIVERY);
                sb.append(")");
                sb.append(" ");
                sb.append(" VALUES (");
                sb.append(spaceid).append(",").append(mesgid);
                sb.append(",'").append(SqlUtils.escapeSql(userid)).append("','").append(SqlUtils.escapeSql(devicename)).append("'");
                sb.append(",").append(time);
                // Delivery status starts at 0.
                sb.append(",0");
                sb.append(")");
                sql = sb.toString();
                try {
                    this.database.sqlExecute(sql);
                } catch (Throwable e) {
                    throw new RuntimeException("Unable to add message:" + spaceid + ", msgid:" + mesgid + ", err:" + e.getMessage());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * insert pending send row for user
     * @param spaceid
     * @param mesgid
     * @param userid
     * @param devicename
     */
    private void insertPendingSend(long spaceid,long mesgid,String userid,String devicename)
    {
        // Writes the same row as addPendingSends, but here a failure reaches the caller.
        String sql;
         final long time = new Date().getTime();
        StringBuilder sb;
        sb = new StringBuilder();
         sb.append("insert into ").append(TABLE_MESSAGESPENDINGSEND);
         sb.append(" (");
         sb.append(ISpace.SPACEID).append(",").append(IMessage.MESGID);
         sb.append(",").append(IUser.USERID).append(",").append(IUser.DEVICEID);
         sb.append(",").append(IMessage.CREATED).append(",").append(IMessage.STATUS_DELIVERY);
         sb.append(")");
         sb.append(" ");
         sb.append(" VALUES (");
         sb.append(spaceid).append(",").append(mesgid);
         sb.append(",'").append(SqlUtils.escapeSql(userid)).append("','").append(SqlUtils.escapeSql(devicename)).append("'");
         sb.append(",").append(time);
         sb.append(",0");
         sb.append(")");
         sql = sb.toString();
         try {
         this.database.sqlExecute(sql);
         } catch (Throwable e) {
         throw new RuntimeException("Unable to add message:"+spaceid+", msgid:"+mesgid+", err:"+e.getMessage());
         }
    }

    public final IPagedResult listMessages(final long spaceid, final String orderby,final boolean ascending, final int pageSize)
    {
        String sql;

        sql=select+" * "+from+" "+SqlUtils.appendLongSuffix(ISQL.TABLE_MESSAGES5, spaceid);
        if(orderby!=null) {
            final String column=orderby.trim();
            if(!isMessageColumn(column))
                throw new IllegalArgumentException("Unknown order column:"+orderby);
            // Any value other than true sorts descending.
            sql+="  order by "+column+(ascending==true?" asc":" desc");
        }
        return new PagedResult(this.database, sql, pageSize);
    }

    /**
     * Returns an empty map, never null, when the message is absent. The message id is the primary
     * key, so at most one row matches.
     */
    public final Map<String,String> getMessage(final long spaceid,final long messageid)
    {
        List<Map<String,String> > list=SqlUtils.runQuery(
                select+" * "+from+" "+SqlUtils.appendLongSuffix(ISQL.TABLE_MESSAGES5, spaceid)+" "+where+" "+IMessage.MESGID+"="+messageid,
                database
        );
        if(list.isEmpty())
        {
           return new HashMap<String, String>(0);
        }

        return  list.get(0);
    }


     private IPagedResult listPendingMessages(final long spaceid,final String userid,final String devicename, final int pageSize)
     {
        String sql;

         sql=select+" * "+from+" "+SqlUtils.appendLongSuffix(ISQL.TABLE_MESSAGES5, spaceid)+" as A "+where+" "+exists+" (";
         sql+=select+" * "+from+" "+TABLE_MESSAGESPENDINGSEND+" as B "+where+" ";
         sql+=  "A."+IMessage.MESGID+"= B."+IMessage.MESGID+" "+and+" B."+ISpace.SPACEID+"="+spaceid+" "+and+" "+IUser.USERID+"='"+escape(userid)+"' "+and+" "+IUser.DEVICEID+"='"+escape(devicename)+"'";
         // orderby here is the inherited SQL keyword field, because this method has no parameter
         // of that name. In listMessages the parameter of the same name hides it, so that method
         // writes the clause out itself.
         sql+=  ") "+orderby+IMessage.MESGID+" asc ";

         return new PagedResult(this.database, sql, pageSize);
    }


    /**
     * collect pending messages (i.e. Messages that have been not be transmitted)
     * for given user.
     * @param userid
     * @param devicename
     * @param limit
     * @return
     */
    public final List<Map<String,String>> collectPendingMessages(final String userid,final String devicename,final int limit)
    {
        int counter=0;
        List<Map<String,String>> ret=new LinkedList<Map<String,String>>();
        try {

        IPagedResult spaceids=this.service.getEntryStore().pageEntriesByType(ISpace.SPACE_TYPE_CONVERSATION);
        try {

            while(true) {
                List<Map<String,String>> spaces = spaceids.next();
                for (Map<String, String> row : spaces) {
                    // A space id that does not parse ends up in the outer catch, which returns the
                    // rows gathered so far.
                    long spaceid=Long.parseLong(row.get(ISpace.SPACEID));
                    if (this.service.getAttributeStore().hasAttribute(spaceid, userid, devicename)) {
                        IPagedResult undeliveredLst =this.listPendingMessages(spaceid, userid, devicename, limit);
                        try{
                            while(true)
                            {
                                List<Map<String,String> >  undelivered=undeliveredLst.next();
                                for(Map<String,String> undel: undelivered)
                                {
                                    ret.add(undel);
                                    counter++;
                                    // The check comes after the add, so the list never grows past
                                    // limit when limit is at least one.
                                    if(counter>=limit)
                                        break;
                                }
                                if(counter>=limit)
                                    break;
                            }
                        }catch(com.eldanex.base.util.NoNextPageException e){}
                    }
                    if(counter>=limit)
                        break;
                }
                // stop paging through the spaces once the limit is reached
                if(counter>=limit)
                    break;
            } // end of while
        }catch(com.eldanex.base.util.NoNextPageException e){}
        }catch(Exception e){}
        return ret;
    }

    public final void deleteMessage(final long spaceid,final long messageid)
    {
        try {
            String sql="" + delete +" " + from +" "+ SqlUtils.appendLongSuffix(ISQL.TABLE_MESSAGES5,spaceid)+" "+where+" "+IMessage.MESGID+"="+messageid;
            this.database.sqlExecute(sql);
        } catch (final Exception e) {
                // ignore
        }
        // Runs even when the message delete failed, so pending rows never outlive a delete call.
        this.deletePendingByMessage(spaceid,messageid);
    }

    private void deletePendingBySpace(final long spaceid)
    {
        try{
            String sql="" + delete +" " + from +" "+  TABLE_MESSAGESPENDINGSEND  +" "+where+" "+ISpace.SPACEID+"="+spaceid;
            this.database.sqlExecute(sql);
        } catch (final Exception e) {
            // ignore
        }
    }

    public final void deletePendingByMessage(final long spaceid,final long messageId)
    {
        try {
            String sql="" + delete +" " + from +" "+ TABLE_MESSAGESPENDINGSEND +" "+where+" "+ISpace.SPACEID+"="+spaceid+" "+and+" "+IMessage.MESGID+"="+messageId;
            this.database.sqlExecute(sql);
        } catch (final Exception e) {
        // ignore
        }
    }

    public final void deletePendingForUser(final long spaceid,final long messageId,final String userId,final String devicename)
    {
        try {
            String sql="" + delete +" " + from +" "+ TABLE_MESSAGESPENDINGSEND +" "+where+" "+ISpace.SPACEID+"="+spaceid+" "+and+" "+IMessage.MESGID+"="+messageId;
            sql+=" "+and+" "+IUser.USERID+"='"+escape(userId)+"' "+and+" "+IUser.DEVICEID+"='"+escape(devicename)+"'";
            this.database.sqlExecute(sql);
        } catch (final Exception e) {
                // ignore
        }
    }


     private void deleteUserPending(final String userid,final String devicename)
     {
        try {
             String sql = ""+delete+" "+from+" "+TABLE_MESSAGESPENDINGSEND+" "+where+" "+
               IUser.USERID+"='"+escape(userid)+"' "+and+" "+IUser.DEVICEID+"='"+escape(devicename)+"'";
             this.database.sqlExecute(sql);
         } catch (final Exception e) {
                // ignore
        }
    }

    /**
     * Only the status column changes and the row stays in place. isDelivered and isDeliveredTo
     * keep returning false until deletePendingForUser or deletePendingByMessage removes the row.
     */
    public final void updateDeliveryStatus(final long spaceid,final long messageid,final String userid,final String devicename,byte status)
    {
        try{
            String sql="";
            sql+=update+" "+TABLE_MESSAGESPENDINGSEND+" set "+IMessage.STATUS_DELIVERY+"="+status+" "+where+" "+
                    ISpace.SPACEID+"="+spaceid+" "+ISQL.and+" "+IMessage.MESGID+"="+messageid+" "+and+" "+IUser.USERID+"='"+escape(userid)+"' "+and+" "+IUser.DEVICEID+"='"+escape(devicename)+"'";
            this.database.sqlExecute(sql);

        }catch(Exception e){}
    }


    public final Map<String,String> getPendingSend(final long spaceid,final long messageId,final String userid,final String devicename)
    {
        String sql="";
        List<Map<String,String>> opmsgs;

        sql=""+select+" * "+from+" "+TABLE_MESSAGESPENDINGSEND+" "+where+"  ";
        sql+=""+ISpace.SPACEID+"="+spaceid+" "+and+" "+IMessage.MESGID+"="+messageId+" "+and+" "+IUser.USERID+"='"+escape(userid)+"' "+and+" "+IUser.DEVICEID+"='"+escape(devicename)+"'";


        opmsgs= SqlUtils.runQuery(sql,database);
        if(opmsgs.isEmpty())
            return new HashMap<String,String>(0);
        return opmsgs.get(0);
    }


    public final boolean isDelivered(final long spaceid,final long messageId)
    {

        // A failed query reports the message as not delivered.
        try {
            // delivered once no pending send row is left for the message
            String sql = select + "  * " + from + " " + TABLE_MESSAGESPENDINGSEND + " " + where + " " + ISpace.SPACEID + "=" + spaceid + " " + and + "  " + IMessage.MESGID + "=" + messageId;
            return SqlUtils.runQuery(sql, database).isEmpty();
        }catch(Exception e){return false;}
    }

    public final boolean isDeliveredTo(final long spaceid,final long messageId,final String userid,final String devicename)
    {

        try {
            // a null or "%" device name matches every device of the user
            String sql = select + "  * " + from + " " + TABLE_MESSAGESPENDINGSEND + " " + where + " " + ISpace.SPACEID + "=" + spaceid + " " + and + "  " + IMessage.MESGID + "=" + messageId + " " + and + " " + IUser.USERID + "='" + escape(userid) + "'";
            // A null or "%" device name leaves the device out of the filter, so every device of
            // the user must be clear. "%" is not used as a pattern here.
            if(devicename!=null&&!devicename.equalsIgnoreCase("%"))
              sql=sql+" "+and+" "+IUser.DEVICEID+"='"+escape(devicename)+"'";

            return SqlUtils.runQuery(sql, database).isEmpty();
        }catch(Exception e){return false;}
    }

    public final void updateReadStatus(final long spaceid,final long messageid,byte status)
    {
        try{
            String sql="";
            sql+=update+" "+ SqlUtils.appendLongSuffix(ISQL.TABLE_MESSAGES5, spaceid)+" set "+IMessage.STATUS_READ+"="+status+" "+where+" "+IMessage.MESGID+" ="+messageid;
            this.database.sqlExecute(sql);

        }catch(Exception e){}
    }

    /**
     * Applies the status to every conversation space, one page at a time, until the pager throws
     * NoNextPageException. A failure in one space is swallowed by updateSpaceReadStatus.
     */
    public final void updateAllReadStatus(final byte direction,final byte status)
    {
        IPagedResult allspaces=this.service.getEntryStore().pageEntriesByType(ISpace.SPACE_TYPE_CONVERSATION);
        try{
            while(true)
            {
                List<Map<String,String>> rows=allspaces.next();
                for(Map<String,String> row:rows) {
                    long spaceid=Long.parseLong(row.get(ISpace.SPACEID));
                    this.updateSpaceReadStatus(spaceid,direction,status);
                }
            }
        }catch(com.eldanex.base.util.NoNextPageException e){}
    }

    private void updateSpaceReadStatus(final long spaceid,final byte direction,final byte status)
    {
        try{
            String sql="";
            sql+=update+" "+ SqlUtils.appendLongSuffix(ISQL.TABLE_MESSAGES5, spaceid)+" set "+IMessage.STATUS_READ+"="+status+" "+where+" "+IMessage.FLOW+" ="+direction;
            this.database.sqlExecute(sql);

        }catch(Exception e){}
    }

     public final List<Map<String,String>> findMessagesByStatus(final long spaceid,final byte flow,final byte status,int limit)
     {
        String sql;
        try {
            // A failed query yields an empty list instead of an exception.
            sql = "" + select + " * " + from + " " + SqlUtils.appendLongSuffix(ISQL.TABLE_MESSAGES5, spaceid) + " " + where + " " + IMessage.STATUS_READ + "=" + status + " " + and + " " + IMessage.FLOW + "=" + flow + " LIMIT " + limit;

            return SqlUtils.runQuery(sql, database);
        }catch(Exception e){
            return new LinkedList<Map<String,String>>();
        }
    }


    public final int getUnreadCount(final long spaceid)
    {
        try{
            // The count is capped at 100 by the query limit, so a space with 250 matching rows
            // reports 100. It counts rows with flow 0 and read status 0, and returns 0 when the
            // lookup fails.
            return this.findMessagesByStatus(spaceid, (byte) 0, (byte) 0, 100).size();
        }catch(Exception e){
            LogService.log("EXPN.getUnreadMessagesCount failed:"+e.getMessage(), Level.SEVERE);
        }
        return 0;
    }

}
