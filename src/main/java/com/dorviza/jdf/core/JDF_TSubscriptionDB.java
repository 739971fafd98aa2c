/*
 * Stores subscription records in one database table and reads them back. Inserts, updates, deletes
 * and single fetches run on prepared statements that each caller borrows from a small pool, while
 * bulk reading pages through a scrollable query that the database layer keeps open under an ID.
 * CreateExpectedDBStructure has to run before any of these, since it checks the table and builds
 * every SQL string the statements are prepared from. Each pooled TStm holds one borrowed
 * connection and prepares its statements only when first asked; after an error the whole TStm is
 * discarded rather than checked back in.
 */
package com.dorviza.jdf.core;

import com.ralletor.bg.core.server.gen.db.DB_IWatcher;
import com.ralletor.bg.core.server.gen.db.DB_TDB;
import com.ralletor.bg.core.server.gen.db.DB_TEvent;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.db.DB_TResourcePool;
import com.ralletor.bg.core.server.gen.db.DB_TTableSchema;

import java.sql.Connection;
import java.sql.DataTruncation;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * The DB for JDF Subscription objects
 */
final class JDF_TSubscriptionDB
    implements DB_IWatcher
{

    private static Logger sLogger = Logger.getLogger(JDF_TSubscriptionDB.class);

   private final static int sNextIdStartVal = 0;

   /**
    * Counter behind generated IDs; it is static, so every instance draws from one sequence that
    * restarts at zero when the class loads.
    */
   private static int sNextId = sNextIdStartVal;
   /**
    * Shared buffer and formatter reused by every ID generation; GenerateNextId is synchronized
    * because both are static and SimpleDateFormat keeps internal state while formatting.
    */
   private static StringBuffer sBuf = new StringBuffer(120);
   private static SimpleDateFormat sDateFormatter = new SimpleDateFormat("yyyyMMddHHmmss");

   /**
    * Builds an ID from the current time as fourteen digits, an underscore and the incremented
    * counter, so the third ID made after class load ends in "_3"; two IDs made in the same second
    * still differ through the counter.
    */
   private static synchronized String GenerateNextId()
   {
      sNextId++;
      sBuf.setLength(0);
      sBuf.append(sDateFormatter.format(new Date()));
      sBuf.append("_");
      sBuf.append(Integer.toString(sNextId));
      return sBuf.toString();
   }

    /**
     * Selectors telling the private fetch and delete methods which prepared statement to use and
     * how to bind the key.
     */
    private final static byte sViaRowID = 1;
    private final static byte sViaCh_Url = 2;
    private final static byte sViaCh = 3;
    private final static byte sViaUrl = 4;

    //--- Columns
    private final static String sSTable = "Subscriptions";
    private final static String []sSCols = { "ID", "ChannelID", "URL", "CURL",
                                           "HardWired", "JobID", "JobPartID", "Type", "Created", 
                                           "FirstFailure", "Query"};
    private final static short sSColID = 0;
    private final static short sSColChannelID = 1;
    private final static short sSColURL = 2;
    private final static short sSColCURL = 3;
    private final static short sSColHardWired = 4;
    private final static short sSColJobID = 5;
    private final static short sSColJobPartID = 6;
    private final static short sSColType = 7;
    private final static short sSColCreated = 8;
    private final static short sSColFirstFailure = 9;
    private final static short sSColQuery = 10;
    /**
     * Maps a column's position in sSCols to its JDBC parameter or result index; the schema fills
     * these while building the SQL, and Row2SIns and SSel1RS2Row read values only through them.
     */
    private short[] iSInsIdxs = new short[sSCols.length];
    private short[] iSSel1Idxs = new short[sSCols.length];
    private short[] iSUpdIdxs = new short[sSCols.length];

    /**
     * SQL text built once by PrepareStmOnSTable; every TStm prepares its own statements from these
     * shared strings.
     */
    private String iSInsStm, iSSel1Stm, iSSel2Stm, iSSel3Stm, iSDel1Stm, iSDel2Stm, iSDel3Stm, iSUpdStm;
    private static String []sSInsAutoCols;

    private static int sMaxStm = 4;
    static
        {
        // System properties override the field defaults: jdf.db.maxstm2 (default 2) replaces the
        // initial 4 as the pool size, and jdf.db.minopengetintv (default 4000 ms) sets how old an
        // open query must be before a page read may re-execute it.
        sMaxStm = Integer.getInteger("jdf.db.maxstm2", 2).intValue();
        sMinOpenGetIntv = Integer.getInteger("jdf.db.minopengetintv", 4000).longValue();
        }

    private DB_TDB iDB;
    private DB_TTableSchema iSSch;
    private TStmPool iStmPool;

    // Constructor
    JDF_TSubscriptionDB(DB_TDB pDB)
    {
        iDB = pDB;
        // The pool is created at construction, but its TStm objects need the SQL strings, so
        // nothing may be borrowed before CreateExpectedDBStructure has run.
        this.iStmPool = new TStmPool(JDF_TSubscriptionDB.sMaxStm);
        // Registering as a watcher is what routes database events into HandleEvent.
        this.iDB.AddDBWatcher(this);
    }

    DB_TDB GetDB()
      {
      return this.iDB;
      }

    /**
     * Adds the statement pool's debug data under its own key to the table the database returns, so
     * callers see both in one table.
     */
    public Hashtable GetDebugInfo()
    {
        Hashtable lInfoTbl = this.iDB.GetDebugInfo();
        lInfoTbl.put("JDF_TSubscriptionDB-Stm", this.iStmPool.GetDebugInfo());
        return lInfoTbl;
    }


    public void HandleEvent(DB_TEvent pEvent)
    {
       // Only the prepare-shutdown event matters here; it shuts the statement pool down with
       // false, and every other event is ignored.
       if ( DB_TEvent.sOpPrepareShutDown.equals(pEvent.GetOp()) )
       {
          this.iStmPool.ShutDown(false);
       }
    }

    /**
        Removes all JDF_TSubscriptionDB related tables from the DB
        @post the table(s) used for JDF_TSubscriptionDB have been removed from the DB.. if they existed.
    */
    void ReInitialize()
        throws Exception
    {
        // Once the table has been verified its schema is used for the drop; before that, the drop
        // goes by table name.
        if(this.iSSch != null) {
           this.iDB.DropTable(this.iSSch);
        }
        else
        {
           this.iDB.DropTable(sSTable);
        }
    }


    void CreateExpectedDBStructure()
    {
          // Must be called before any CRUD or iteration method, because those rely on iSSch and on
          // the SQL strings built right after.
          this.iSSch = this.iDB.VerifyTable(sSTable);

          PrepareStmOnSTable();
    }

    /**
     * Builds all SQL strings from the verified schema. The filters are given empty values because
     * only the shape of the where clause matters here; the real keys are bound later with
     * setString at position 1, or 1 and 2 for the URL and channel select.
     */
    private void PrepareStmOnSTable()
    {
        //Insert - all columns
        sSInsAutoCols = new String[1];
        sSInsAutoCols[0] = sSCols[sSColID];
        
        this.iSInsStm = this.iSSch.MakeSQLInsert(sSCols, this.iSInsIdxs);
        sLogger.debug("S Insert statement:" + this.iSInsStm);
        
        // All three selects pass the same index array with the same column list, so one
        // result-index map serves Sel1, Sel2 and Sel3 alike.
        this.iSSel1Stm = this.iSSch.MakeSQLSelect(null, null, null, sSCols, this.iSSel1Idxs);
        DB_TFilterSet lFilter = MakeFilterBy(JDF_TSubscriptionDB.sSCols[JDF_TSubscriptionDB.sSColID], "");
        this.iSSel2Stm = this.iSSch.MakeSQLSelect(null, lFilter.AsWhereClauseString(false), null, sSCols, this.iSSel1Idxs);
        lFilter = new DB_TFilterSet();
        // URL is added before ChannelID and then joined with AND, which is why FetchSubscription
        // binds the URL at parameter 1 and the channel at parameter 2.
        lFilter.Add(new DB_TFilter(JDF_TSubscriptionDB.sSCols[JDF_TSubscriptionDB.sSColURL], " = ", ""));
        lFilter.Add(new DB_TFilter(JDF_TSubscriptionDB.sSCols[JDF_TSubscriptionDB.sSColChannelID], " = ", ""));
        lFilter.AddAnd();
        this.iSSel3Stm = this.iSSch.MakeSQLSelect(null, lFilter.AsWhereClauseString(false), null, sSCols, this.iSSel1Idxs);
        
        sLogger.debug("S Select statement 1:" + this.iSSel1Stm);
        
        lFilter = MakeFilterBy(JDF_TSubscriptionDB.sSCols[JDF_TSubscriptionDB.sSColID], "");
        this.iSDel1Stm = this.iSSch.MakeSQLDelete(lFilter.AsWhereClauseString());
        lFilter = MakeFilterByChannelID("");
        this.iSDel2Stm = this.iSSch.MakeSQLDelete(lFilter.AsWhereClauseString());
        lFilter = MakeFilterByUrl("");
        this.iSDel3Stm = this.iSSch.MakeSQLDelete(lFilter.AsWhereClauseString());
        
        
        lFilter = MakeFilterBy(JDF_TSubscriptionDB.sSCols[JDF_TSubscriptionDB.sSColID], "");
        String []lUpdCols = new String[sSCols.length];
        System.arraycopy(sSCols, 0, lUpdCols, 0, lUpdCols.length);
        // The update sets every column, ID included, and its where clause on ID adds one parameter
        // after them.
        this.iSUpdStm = this.iSSch.MakeSQLUpdate(lUpdCols, lFilter.AsWhereClauseString());
        System.arraycopy(sSCols, 0, lUpdCols, 0, lUpdCols.length);
        // Update reuses the insert's parameter positions, so the SET part has to take the columns
        // in the same order as the insert.
        System.arraycopy(this.iSInsIdxs, 0, this.iSUpdIdxs, 0, this.iSUpdIdxs.length);
    }

    DB_TFilterSet MakeFilterByChannelID(String pChannelID)
    {
        return MakeFilterBy(JDF_TSubscriptionDB.sSCols[JDF_TSubscriptionDB.sSColChannelID], pChannelID);
    }
    DB_TFilterSet MakeFilterByUrl(String pUrl)
    {
        return MakeFilterBy(JDF_TSubscriptionDB.sSCols[JDF_TSubscriptionDB.sSColURL], pUrl);
    }


    /**
     * Single equality filter on one column; used for the prepared statements' where clauses and
     * directly for DeleteHWSubscriptions.
     */
    private DB_TFilterSet MakeFilterBy(String pColId, String pColValue)
    {
        DB_TFilterSet lFiltSet = new DB_TFilterSet();
        lFiltSet.Add(new DB_TFilter(pColId, " = ", pColValue));
        return lFiltSet;
    }

    // CRUD (Create Read Update Delete)

    void InsertSubscription(JDF_TSubscription pSubscription)
        throws Exception
    {
        TStm lStm = null;
        try
        {
            lStm = this.BorrowStatements();
            PreparedStatement lSInsStm = lStm.GetSInsStm();
            // Passing true makes Row2SIns assign a freshly generated ID to the subscription before
            // binding, so the caller's object carries the stored ID afterwards.
            Row2SIns(lSInsStm, this.iSInsIdxs, pSubscription, true);
            lSInsStm.executeUpdate();
        }
        catch(DataTruncation DT)
        {
            try
            {
                // Finds which column was cut by matching the driver's reported index against the
                // insert positions; for example, if the driver reports 3 and iSInsIdxs[2] is 3,
                // the log names URL. If no position matches, the lookup fails and that failure is
                // swallowed.
                int i = DT.getIndex();
                int x = -1;
                for(int j = 0; x < 0 && j < this.iSInsIdxs.length; j++)
                    if(this.iSInsIdxs[j] == i)
                        x = j;

                sLogger.warn("InsertWIPTask:truncation for "
                + sSCols[x] + " size:" + DT.getDataSize());
            }
            catch(Throwable x1) { }
            sLogger.error(this, DT);
            throw DT;
        }
        catch(SQLException S)
        {
            sLogger.error(this, S);
            // A failed TStm is discarded from the pool, and lStm is nulled so the finally block
            // does not check it back in.
            this.GiveUpStatements(lStm);
            lStm = null;
            throw S;
        }
        catch(Throwable e)
        {
            sLogger.error(this, e);
            this.GiveUpStatements(lStm);
            lStm = null;
            // Any other failure is logged in full, but callers only receive this generic
            // exception.
            throw new Exception("Check log file.");
        }
        finally
        {
            this.ReturnStatements(lStm);
        }
    }

    void UpdateSubscription(JDF_TSubscription pSubscription)
        throws Exception
    {
        TStm lStm = null;
        try
        {
            lStm = this.BorrowStatements();
            PreparedStatement lSUpdStm = lStm.GetSUpdStm();
            // Passing false keeps the subscription's existing ID, which also picks the row to
            // update.
            Row2SIns(lSUpdStm, this.iSUpdIdxs, pSubscription, false);
            // The where-clause ID comes right after the column parameters, at 11 + 1 = 12.
            lSUpdStm.setString(this.iSUpdIdxs.length+1, pSubscription.getID());
            lSUpdStm.executeUpdate();
        }
        catch(SQLException S)
        {
            sLogger.error(this, S);
            this.GiveUpStatements(lStm);
            lStm = null;
            throw S;
        }
        catch(Throwable e)
        {
            sLogger.error(this, e);
            this.GiveUpStatements(lStm);
            lStm = null;
            throw new Exception("Check log file.");
        }
        finally
        {
            this.ReturnStatements(lStm);
        }
    }

    /**
        Deletes all hardwired subscriptions
    */
    int DeleteHWSubscriptions()
        throws Exception
    {
        // Hard-wired rows are those whose HardWired column equals "1"; the method returns the
        // count reported by DeleteRecords.
        return this.iDB.DeleteRecords(this.iSSch, MakeFilterBy(JDF_TSubscriptionDB.sSCols[JDF_TSubscriptionDB.sSColHardWired], "1"));
    }

    /**
        Deletes all subscriptions
    */
    int DeleteAllSubscriptions()
        throws Exception
    {
        // A null filter applies no condition, so every subscription row is removed.
        return this.iDB.DeleteRecords(this.iSSch, null);
    }

    int DeleteSubscription(String pID)
        throws Exception
    {
        return DeleteSubscription(sViaRowID, pID);
    }

    /**
     * Binds the key as a string at parameter 1 of the delete statement chosen by pVia and returns
     * the number of rows deleted.
     */
    private int DeleteSubscription(byte pVia, Object pKey)
       throws Exception
    {
        int lRetVal = 0;
        TStm lStm = null;
        PreparedStatement lTDelStm = null;
        try
        {   
            lStm = this.BorrowStatements();
            if(pVia == sViaRowID)
            {
                lTDelStm = lStm.GetSDel1Stm();
                lTDelStm.setString(1, (String)pKey);
            }
            else if(pVia == sViaCh)
            {
                lTDelStm = lStm.GetSDel2Stm();
                lTDelStm.setString(1, (String)pKey);
            }
            else if(pVia == sViaUrl)
            {
                lTDelStm = lStm.GetSDel3Stm();
                lTDelStm.setString(1, (String)pKey);
            }
            lRetVal = lTDelStm.executeUpdate();
        }
        catch(SQLException s)
        {
            sLogger.error("DeleteSubscription problem:", s);
            this.GiveUpStatements(lStm);
            lStm = null;
            throw s;
        }
        catch(Throwable e)
        {
            sLogger.error("DeleteSubscription problem:", e);
            this.GiveUpStatements(lStm);
            lStm = null;
            throw new Exception("Check log file.");
        }
        finally
        {
            this.ReturnStatements(lStm);
        }
        return lRetVal;
    }

    JDF_TSubscription FetchSubscription(int pRowID)
        throws Exception
    {
        // The numeric row ID is bound as text, since the ID column is read and written as a
        // string.
        return FetchSubscription(sViaRowID, Integer.toString(pRowID), null);
    }

    /**
        retrieves a subscription based on URL and ChannelID
    */
    JDF_TSubscription FetchSubscription(String pURL, String pChannelID)
        throws Exception
    {
        return FetchSubscription(sViaCh_Url, pURL, pChannelID);
    }

    /**
     * Runs the select chosen by pVia and builds a subscription from the first matching row only;
     * it returns null when no row matches.
     */
    private JDF_TSubscription FetchSubscription(byte pVia, Object pKey, Object pChannelID)
        throws Exception
    {
        JDF_TSubscription lSubscription = null;
        TStm lStm = null;
        PreparedStatement lSel2PStm = null;
        try
        {
            lStm = BorrowStatements();
            if(pVia == sViaRowID)
            {
                lSel2PStm = lStm.GetSSel2Stm();
                lSel2PStm.setString(1, (String)pKey);
            }
            else if(pVia == sViaCh_Url)
            {
                lSel2PStm = lStm.GetSSel3Stm();
                lSel2PStm.setString(1, (String)pKey);
                lSel2PStm.setString(2, (String)pChannelID);
            }
            ResultSet lRS = lSel2PStm.executeQuery();
            
            if(lRS.next())
            {
                // If conversion fails for a non-SQL reason the row comes back null, and the
                // subscription is then built from that null.
                Object []lRow = SSel1RS2Row(lRS);
                lSubscription = new JDF_TSubscription(lRow);
            }
            lRS.close();
        }
        catch(SQLException s)
        {
            sLogger.error(this, s);
            this.GiveUpStatements(lStm);
            lStm = null;
            throw s;
        }
        catch(Throwable e)
        {
            sLogger.error(this, e);
            this.GiveUpStatements(lStm);
            lStm = null;
            throw new Exception("Check log file.");
        }
        finally
        {
            this.ReturnStatements(lStm);
        }
        return lSubscription;
    }

    /**
     * Copies one result row into an array laid out like sSCols, turning timestamps into dates; SQL
     * errors propagate, while any other error yields null, logged only when debug logging is on.
     */
    private Object[] SSel1RS2Row(ResultSet pRS)
        throws SQLException
    {
        Object[] lRow = new Object[sSCols.length];
        try
        {
            lRow[sSColID] = pRS.getString(this.iSSel1Idxs[sSColID]);
            lRow[sSColChannelID] = pRS.getString(this.iSSel1Idxs[sSColChannelID]);
            lRow[sSColURL] = pRS.getString(this.iSSel1Idxs[sSColURL]);
            lRow[sSColCURL] = pRS.getString(this.iSSel1Idxs[sSColCURL]);
            lRow[sSColHardWired] = pRS.getString(this.iSSel1Idxs[sSColHardWired]);
            lRow[sSColJobID] = pRS.getString(this.iSSel1Idxs[sSColJobID]);
            lRow[sSColJobPartID] = pRS.getString(this.iSSel1Idxs[sSColJobPartID]);
            lRow[sSColType] = pRS.getString(this.iSSel1Idxs[sSColType]);
            lRow[sSColCreated] = DB_TDB.Timestamp2Date(pRS.getTimestamp(this.iSSel1Idxs[sSColCreated]));
            lRow[sSColFirstFailure] = DB_TDB.Timestamp2Date(pRS.getTimestamp(this.iSSel1Idxs[sSColFirstFailure]));
            lRow[sSColQuery] = pRS.getString(this.iSSel1Idxs[sSColQuery]);
        }
        catch(SQLException s)
        {
            throw s;
        }
        catch(Throwable t)
        {
            if(sLogger.isDebugEnabled())
            {
                sLogger.error(this, t);
            }
            lRow = null;
        }
        return lRow;
    }

    /**
        Sets the subscription's values on the Statement at the given column indexes;
        a new ID is generated for the subscription first if pGenId is set.
        @param pStm - Statement to fill
        @param pIdxs - column-into-Statement indexes
        @param pObj - the subscription
        @param pGenId - whether to generate a new ID
    */
    private void Row2SIns(PreparedStatement pStm, short[] pIdxs, JDF_TSubscription pObj, boolean pGenId)
        throws Exception
    {
        // Only insert passes true; the new ID is stored on the subscription before it is bound.
        if(pGenId) {
            String LID = JDF_TSubscriptionDB.this.GenerateNextId();
            pObj.setID(LID);
        }
        Timestamp tsA = DB_TDB.Date2Timestamp(pObj.getCreationDate());
        Timestamp tsB = DB_TDB.Date2Timestamp(pObj.getFirstFailure());
        pStm.setString(pIdxs[sSColID], pObj.getID());
        pStm.setString(pIdxs[sSColChannelID], pObj.getChannelID());
        pStm.setString(pIdxs[sSColURL], pObj.getURL());
        pStm.setString(pIdxs[sSColCURL], pObj.getCanonURL());
        pStm.setString(pIdxs[sSColHardWired], pObj.getHardWired());
        pStm.setString(pIdxs[sSColJobID], pObj.getJobID());
        pStm.setString(pIdxs[sSColJobPartID], pObj.getJobPartID());
        pStm.setString(pIdxs[sSColType], pObj.getType());
        // A missing date is bound as an SQL NULL timestamp instead of being passed to
        // setTimestamp.
        if(tsA == null) {
           pStm.setNull(pIdxs[sSColCreated], Types.TIMESTAMP);
        }
        else {
           pStm.setTimestamp(pIdxs[sSColCreated], tsA);
        }
        if(tsB == null) {
           pStm.setNull(pIdxs[sSColFirstFailure], Types.TIMESTAMP);
        }
        else {
           pStm.setTimestamp(pIdxs[sSColFirstFailure], tsB);
        }
        pStm.setString(pIdxs[sSColQuery], pObj.getQueryStr());
    }

    // Iterating over subscriptions
    private Vector QuerySubscriptions(DB_TFilterSet pFilterSet)
      throws Exception
      {
         // Opens a scrollable read-only query on the unfiltered select plus the given filter;
         // IterateSubscriptions reads the query ID at element 0 and the row count at element 1 of
         // the result.
         return this.iDB.QueryStart(this.iSSel1Stm, pFilterSet, this.iSSch, null, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY, null);
      }

    private Boolean QuerySubscriptionsClose(Integer pQueryID)
      throws Exception
      {
      return this.iDB.QueryClose(pQueryID);
      }

    /**
     * Declared without an initializer, so the value set in the static block above stays in place.
     */
    private static long sMinOpenGetIntv;

    /**
     * Returns a vector whose first element is the query's row count, followed by one row array per
     * row from the one-based start index, up to the requested count. For pages from 101 to 200 it
     * aims at 100 rows; the extra 5 capacity covers the count element.
     */
    private Vector QuerySubscriptionsGet(Integer pQueryID, int pFromIdxOneBased, int pToIdxOnedBased, boolean pIssueReExecuteIfTooOld)
      throws Exception
    {   
        DB_TDB.DB_TQuery lQuery = this.iDB.QueryForID(pQueryID);
        if(lQuery == null)
        {
            String lQueryIDStr = (pQueryID == null) ? "null" : pQueryID.toString();
            sLogger.error("QueryEntriesGet:null DB_TQuery for " + lQueryIDStr);
            throw new Exception("Illegal query ID:" + lQueryIDStr);
        }
        int lN = pFromIdxOneBased;
        int lTodoCount = pToIdxOnedBased - pFromIdxOneBased + 1;
        Vector lRetVal = new Vector(lTodoCount + 5);
        ResultSet lRS = null;
        try
        {
            // A refresh is asked for only if the query has been open longer than sMinOpenGetIntv;
            // a younger query reuses its current result set.
            if(pIssueReExecuteIfTooOld)
            {
                pIssueReExecuteIfTooOld = System.currentTimeMillis() - lQuery.GetCreationTime() > JDF_TSubscriptionDB.sMinOpenGetIntv;
                if(!pIssueReExecuteIfTooOld)
                {
                    sLogger.debug("QTG: without refresh");
                }
            }
            if(pIssueReExecuteIfTooOld)
                lRS = lQuery.Refresh();
            else
                lRS = lQuery.GetResultSet();
            int lQuerySize = lQuery.GetRowCount();
            lRetVal.addElement(new Integer(lQuerySize));
            // If the start row lies beyond the result set, absolute returns false and only the row
            // count is returned.
            if(lRS.absolute(lN))
            {
                while(true)
                {
                    // Deleted rows are skipped only when the database asks for that check, and
                    // skipped or unconvertible rows do not count toward the requested number.
                    if(!iDB.iCheckForDeletedRows || !lRS.rowDeleted())
                    {
                        Object[] lSubArr = SSel1RS2Row(lRS);
                        if(lSubArr != null)
                        {
                            lRetVal.addElement(lSubArr);
                            lTodoCount--;
                        }
                    }
                    if(lTodoCount <= 0 || !lRS.next())
                        break;
                }
            }
        }
        catch(SQLException sx)
        {
            sLogger.error(this, sx);
            throw sx;
        }
        catch(Exception exc)
        {
            sLogger.error(this, exc);
            throw exc;
        }
        return lRetVal;
    }

    /// END Iterating over subscriptions

    /**
        Passes every subscription matching the filter, and accepted by the verifier if one is given,
        to the observer, reading them page by page.
    */
    void IterateSubscriptions(Observer pWatcher, DB_TFilterSet pFilter, JDF_ISubscriptionComplianceVerifier pVerifier)
    {
        Integer lQID = null;
        try
        {
            Vector lRS = QuerySubscriptions(pFilter);
            lQID = (Integer)lRS.elementAt(0);
            int lSize = ((Integer)lRS.elementAt(1)).intValue();
            int lCount = 0;
            int lPageStartIdx = 1;
            // Reads 100 rows per page; a result of 250 rows is read as 1–100, 101–200 and 201–250.
            int lPageSize = 100;
            boolean lOK = true;
            while(lCount < lSize)
            {
                int lPageEndIdx = lPageStartIdx + lPageSize - 1;
                if(lPageEndIdx > lSize)//last
                {
                    lPageEndIdx = lSize;
                }
                Vector lRSPage = null;
                if(lSize > 0)
                    lRSPage = QuerySubscriptionsGet(lQID, lPageStartIdx, lPageEndIdx, false);
                // An empty page, holding only the row count, ends the loop.
                if(lRSPage == null || lRSPage.size() <= 1)
                {
                    break;
                }
                synchronized(lRSPage)
                {
                    int lRSSize = lRSPage.size() - 1;
                    // A short page or reaching the total means the cursor is used up, so the query
                    // is closed early and its ID cleared so finally does not close it again.
                    if(lRSSize < lPageSize || lCount + lRSSize >= lSize)
                    {
                        //end of cursor was reached
                        if(lQID != null)
                        {
                            try
                            {
                                QuerySubscriptionsClose(lQID);
                            } 
                            catch(Throwable t)
                            {
                            }
                            lQID = null;
                        }
                    }
                    Enumeration lRSElems = lRSPage.elements();
                    lRSElems.nextElement();//skip row count integer 
                    while(lRSElems.hasMoreElements())
                    {
                        Object[] lSubARR = (Object[]) (Object[])lRSElems.nextElement();
                        JDF_TSubscription lS = new JDF_TSubscription(lSubARR);
                        if (pVerifier != null) {
                          // When no verifier is given lOK stays true and every row is passed on;
                          // otherwise each row is checked on its own.
                          lOK = pVerifier.compliesWith(lS);
                        }
                        if (lOK) {
                          // The observer receives each subscription as the update argument, with
                          // no Observable.
                          pWatcher.update(null, lS);
                        }
                        lCount++;
                    }
                }
                lPageStartIdx = lPageEndIdx + 1;
                if(lPageStartIdx > lSize)
                {
                    break;
                }
            }
        }
        catch(Throwable t)
        {
            sLogger.error("Iterating failed:", t);
        }
        finally
        {
            // Closes the query when the loop ended or failed before reaching the end.
            if(lQID != null)
                try
                    {
                       QuerySubscriptionsClose(lQID);
                    }
                catch(Throwable t)
                    {
                    }
        }
    }


    /**
     * One unit of the pool: a single borrowed connection and up to seven statements, each prepared
     * on that connection the first time it is asked for.
     */
    private class TStm
    {
       private Connection iCon;
       private PreparedStatement iSSel2Stm_, iSSel3Stm_, iSInsStm_, iSUpdStm_;
       private PreparedStatement iSDel1Stm_, iSDel2Stm_, iSDel3Stm_;
       /**
        * Closes each prepared statement, ignoring close errors and clearing the field either way,
        * then hands the connection back to the database.
        */
       void Free()
         {
            if(iSSel2Stm_ != null) {
               try {           iSSel2Stm_.close();   }
               catch(Throwable w) { }
               finally { iSSel2Stm_ = null;}
            }
            if(iSSel3Stm_ != null) {
               try {           iSSel3Stm_.close();   }
               catch(Throwable w) { }
               finally { iSSel3Stm_ = null;}
            }
            if(iSInsStm_ != null) {
               try {            iSInsStm_.close();   }
               catch(Throwable w) { }
               finally { iSInsStm_ = null;}
            }
            if(iSUpdStm_ != null) {
               try {            iSUpdStm_.close();   }
               catch(Throwable w) { }
               finally { iSUpdStm_ = null;}
            }
            if(iSDel1Stm_ != null) {
               try {            iSDel1Stm_.close();   }
               catch(Throwable w) { }
               finally { iSDel1Stm_ = null;}
            }
            if(iSDel2Stm_ != null) {
               try {            iSDel2Stm_.close();   }
               catch(Throwable w) { }
               finally { iSDel2Stm_ = null;}
            }
            if(iSDel3Stm_ != null) {
               try {            iSDel3Stm_.close();   }
               catch(Throwable w) { }
               finally { iSDel3Stm_ = null;}
            }
            JDF_TSubscriptionDB.this.iDB.ReturnConnection(iCon);
            iCon = null;
         }
      /**
       * Borrows a connection only when none is held, so all statements of one TStm share it; a
       * null connection from the database is turned into an exception.
       */
      private void SetupConn()          throws Exception
         {
            if(iCon == null) {
               iCon = JDF_TSubscriptionDB.this.iDB.BorrowConnection();
            }
            if(iCon == null) {
               throw new Exception("No Connection could be made.");
            }
         }

      PreparedStatement GetSSel2Stm()          throws Exception
        {
           if(this.iSSel2Stm_ == null) {
              SetupConn();
              this.iSSel2Stm_ = iCon.prepareStatement(JDF_TSubscriptionDB.this.iSSel2Stm);
           }
           return this.iSSel2Stm_;
        }
      PreparedStatement GetSSel3Stm()          throws Exception
         {
            if(this.iSSel3Stm_ == null) {
               SetupConn();
               this.iSSel3Stm_ = iCon.prepareStatement(JDF_TSubscriptionDB.this.iSSel3Stm);
            }
            return this.iSSel3Stm_;
         }
      PreparedStatement GetSInsStm()          throws Exception
         {
            if(this.iSInsStm_ == null) {
               SetupConn();
               this.iSInsStm_ = iCon.prepareStatement(JDF_TSubscriptionDB.this.iSInsStm);
            }
            return this.iSInsStm_;
         }
      PreparedStatement GetSUpdStm()          throws Exception
         {
            if(this.iSUpdStm_ == null) {
               SetupConn();
               this.iSUpdStm_ = iCon.prepareStatement(JDF_TSubscriptionDB.this.iSUpdStm);
            }
            return this.iSUpdStm_;
         }
      PreparedStatement GetSDel1Stm()          throws Exception
         {
            if(this.iSDel1Stm_ == null) {
               SetupConn();
               this.iSDel1Stm_ = iCon.prepareStatement(JDF_TSubscriptionDB.this.iSDel1Stm);
            }
            return this.iSDel1Stm_;
         }
      PreparedStatement GetSDel2Stm()          throws Exception
         {
            if(this.iSDel2Stm_ == null) {
               SetupConn();
               this.iSDel2Stm_ = iCon.prepareStatement(JDF_TSubscriptionDB.this.iSDel2Stm);
            }
            return this.iSDel2Stm_;
         }
      PreparedStatement GetSDel3Stm()          throws Exception
         {
            if(this.iSDel3Stm_ == null) {
               SetupConn();
               this.iSDel3Stm_ = iCon.prepareStatement(JDF_TSubscriptionDB.this.iSDel3Stm);
            }
            return this.iSDel3Stm_;
         }
    }


    /**
     * Pool of TStm objects sized by sMaxStm; it builds empty TStm objects, accepts every resource
     * as valid and frees a resource's statements and connection when it expires.
     */
    private class TStmPool
       extends DB_TResourcePool
       {
       TStmPool(int pMaxTPD)
         {
            super(-1L, pMaxTPD, pMaxTPD);
         }
       public Object CreateResource()
         {
            return new TStm();
         }
       public boolean ValidateResource(Object pResource)
         {
            return true;
         }
       public void ExpireResource(Object pResource)
         {
            try
              {
                 if(pResource != null) {
                    ((TStm)pResource).Free();
                 }
              }
            catch (Exception S)
              {
                 sLogger.error(this, S);
              }
         }
       }



    /**
     * Null is ignored, which lets the error paths null their reference so finally does not check
     * in a discarded TStm.
     */
    private void ReturnStatements(TStm pStm)
    {
        if(pStm != null)
            iStmPool.CheckIn(pStm);

    }

    private TStm BorrowStatements()
    {
        return (TStm)iStmPool.CheckOut();
    }

    /**
     * Removes the TStm from the pool and then expires it, closing its statements and returning its
     * connection.
     */
    private void GiveUpStatements(TStm pStm)
    {
        if(pStm != null)
            iStmPool.ThrowOut(pStm);
        this.iStmPool.ExpireResource(pStm);
    }


}
