/*
 * Stores triggers as rows of a "Triggers" table and later runs their actions: "hf" resubmits a
 * hot-folder file and "qe" reruns a queue entry, each with the event given when the trigger fires.
 * The register, unregister, fire and count calls wrap each request in a TTriggerCmd and queue it
 * for one worker thread, which dispatches the commands to TDB in turn. DoTriggerAction,
 * ListTriggers and ClearPersistentData use TDB directly on the caller's thread. TDB builds its SQL
 * once from the table schema and keeps prepared statements per pooled connection in TStm objects,
 * borrowed and returned around each operation. PreStart has to create TDB before the worker
 * handles commands, and the Initialize command queued when the worker is built re-examines
 * boot-flagged triggers and deletes "qe" triggers whose queue entry is gone. CountTriggers is the
 * one call that blocks until the worker answers.
 */
package com.dorviza.jdf.core;

import com.ralletor.bg.core.server.gen.db.DB_TDB;
import com.ralletor.bg.core.server.gen.db.DB_TEvent;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.db.DB_TResourcePool;
import com.ralletor.bg.core.server.gen.db.DB_TTableSchema;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DataTruncation;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

class JDF_TTriggerHandler
	{
	private static Logger sLogger = Logger.getLogger(JDF_TTriggerHandler.class);
	
	/**
	 * Task descriptions of queued commands; the worker's run loop compares against these to pick
	 * the handler, so a new command kind needs a constant here and a branch there.
	 */
	private static final String sAcInitialize = "I";
	private static final String sAcRegister = "R";
	private static final String sAcUnRegister = "U";
	private static final String sAcTrigger = "T";
	private static final String sAcHereTrigger = "H";
	private static final String sAcCountTriggers = "C";
    
    /**
     * Action names stored in the TrgAc column and matched in TListener.DoIt; the "qe" literal
     * inside CheckConsistencyWithQEs' SQL has to stay equal to sAcRQE.
     */
    static final String sAcRFHF = "hf";
    static final String sAcRQE = "qe";

	private JDF_IDBProvider iDBProvider;
    private JDF_THotFolderHandler iHotFolderHandler;
    private JMF_IController iJMFController;

	/**
	 * Set only by PreStart when the provider returns a database; while null, every worker handler
	 * logs "no DB" and does nothing with the table.
	 */
	private TDB iDB;
	
	/**
	 * Built with the handler, so its constructor has already queued the Initialize command before
	 * any setter or Start runs.
	 */
	private TWorker iWorker = new TWorker("TriggerHandler-Worker");

	void SetDBProvider(JDF_IDBProvider aDBProvider)
		{
		iDBProvider = aDBProvider;
		}
	void SetHotFolderHandler(JDF_THotFolderHandler aHFHandler)
		{
		iHotFolderHandler = aHFHandler;
		}
	void SetJMFController(JMF_IController aJMFController)
		{
		iJMFController = aJMFController;
		}
		
	/**
	 * Returns false and queues nothing when key or action data is null; true only means the
	 * command was queued, since an insert failure in the worker is logged, not reported.
	 * aImportant becomes TrgAtBoot "1" or "0", which decides whether the trigger is replayed at
	 * boot.
	 */
	boolean RegisterTrigger(String aKey, String aAction, Object aActionData, String aSource, boolean aImportant)
		{
		if (aKey != null && aActionData != null)
			{
			TTriggerCmd triggerCmd = new TTriggerCmd(sAcRegister);
			triggerCmd.SetKey(aKey);
			triggerCmd.SetAc(aAction);
			triggerCmd.SetAcData(aActionData);
			triggerCmd.SetSource(aSource);
			triggerCmd.SetTWhenBooting(aImportant);

			iWorker.Submit(triggerCmd);
			return true;
			}
		return false;
		}
	/**
	 * Deletes only rows matching both key and source; a null source matches rows whose source IS
	 * NULL.
	 */
	boolean UnRegisterTrigger(String aKey, String aSource)
		{
		TTriggerCmd triggerCmd = new TTriggerCmd(sAcUnRegister);
		triggerCmd.SetKey(aKey);
		triggerCmd.SetSource(aSource);
		
		iWorker.Submit(triggerCmd);
		return true;
		}
	/**
	 * The key is set, so the worker selects and deletes by key; with aRemoveTrg true the actions
	 * run only after the rows are deleted.
	 */
	boolean FireTrigger(String aKey, Object aTriggerEv, boolean aRemoveTrg)
		{
		sLogger.debug("Trigger armed for "+aKey+(aTriggerEv != null ? " with event":" without event"));
		TTriggerCmd triggerCmd = new TTriggerCmd(sAcTrigger);
		triggerCmd.SetRemTrigger(aRemoveTrg);
		triggerCmd.SetKey(aKey);
		triggerCmd.SetTriggerEv(aTriggerEv);
		
		iWorker.Submit(triggerCmd);
		return true;
		}
	/**
	 * Leaves the key null, which makes the worker select and delete by TrgSource instead of
	 * TrgKey.
	 */
	boolean FireTriggerForSource(String aSource, Object aTriggerEv, boolean aRemoveTrg)
		{
		TTriggerCmd triggerCmd = new TTriggerCmd(sAcTrigger);
		triggerCmd.SetRemTrigger(aRemoveTrg);
		triggerCmd.SetSource(aSource);
		triggerCmd.SetTriggerEv(aTriggerEv);
		
		iWorker.Submit(triggerCmd);
		return true;
		}
	/**
	 * Runs the action on the worker thread without reading or writing the table, so nothing is
	 * stored or removed.
	 */
	boolean FireHereTrigger(String aAction, Object aActionData, Object aTriggerEv)
		{
		TTriggerCmd triggerCmd = new TTriggerCmd(sAcHereTrigger);
		triggerCmd.SetAc(aAction);
		triggerCmd.SetAcData(aActionData);
		triggerCmd.SetTriggerEv(aTriggerEv);
		
		iWorker.Submit(triggerCmd);
		return true;
		}
	/**
	 * Runs the trigger action at once on the calling thread and optionally removes the trigger from the DB.
	 */
	void DoTriggerAction(String aKey, String aAction, Object aActionData, Object aTriggerEv, boolean aRemoveTrg)
		{
		// Immediate listener, so the action runs inside update on this thread rather than on the
		// worker.
		TListener listener = new TListener(aTriggerEv, true);
		TTriggerCmd cmd = new TTriggerCmd(aKey, aAction, aActionData);
		cmd.SetRemTrigger(aRemoveTrg);
		listener.update(null, cmd);
		// The delete is by key alone, so every stored trigger under aKey is removed, not just the
		// one whose action ran here.
		if (aRemoveTrg && iDB != null)
			{
			try
				{
				iDB.DeleteTrigger(cmd.iKey);
				}
			catch (Throwable th)
				{
				sLogger.error("Problem removing trigger from DB", th);
				}
			}
		}
	/**
	 * Writes one line per stored trigger through TReporter, in TTriggerCmd.toString format;
	 * nothing is written when there is no DB.
	 */
	void ListTriggers(PrintWriter pIWriter)
		{
		if (iDB != null)
			{
			TReporter reporter = new TReporter(pIWriter);
			try
				{
				iDB.IterateAllTriggers(reporter);
				}
			catch (Throwable th)
				{
				}
			}
		}
	/**
	 * Blocks the caller until the worker counts rows for aSource, returning -1 if no count
	 * arrives.
	 */
	int CountTriggers(String aSource)
		{
		int answ = -1;
		TTriggerCmd triggerCmd = new TTriggerCmd(sAcCountTriggers);
		// The preset result is -1, so when the worker fails or never handles the command,
		// GetResult still yields -1.
		Integer cntIst = new Integer(-1);
		triggerCmd.SetTriggerEv(aSource);
		// SetResult is called before SetWaitObj on purpose: with no wait object yet, this first
		// call notifies nobody.
		triggerCmd.SetResult(cntIst);
		triggerCmd.SetWaitObj(cntIst);
		
		// Submitting while holding the monitor means the worker's SetResult, which synchronizes on
		// the same object, cannot notify until this thread has entered wait and released it, so
		// the notification is not lost.
		synchronized (cntIst)
			{
			iWorker.Submit(triggerCmd);
			
			try
				{
				// Waits at most 180000 ms, three minutes; on timeout or interruption the preset -1
				// is returned.
				cntIst.wait(180000L);
				} 
			catch (Throwable th)
				{
				}
			}
		Object oRes = triggerCmd.GetResult();
		if (oRes != null)
			answ = ((Integer) oRes).intValue();
		return answ;
		}
	/**
	 * Must run before the worker processes commands, including the queued Initialize; otherwise
	 * those handlers find iDB null. On failure iDB stays null, or is set while the table setup is
	 * left incomplete.
	 */
	void PreStart()
		{		
		try
			{
			DB_TDB db = iDBProvider.Link2DB();
			if (db != null)
				{
				iDB = new TDB(db);

				iDB.CreateExpectedDBStructure();
				}
			else
				sLogger.fatal("No Database connection received from DBProvider.");
			}
		catch (Throwable th)
			{
			sLogger.error("Database setup problem.", th);
			}
		}
	/**
	 * Starts the worker thread if needed; Submit also does this, so registering or firing before
	 * Start already starts processing.
	 */
	void Start()
		{
		iWorker.Start();
		}
	void Stop()
		{
		iWorker.Stop();
		}
	/**
	 * Runs on the caller's thread, not through the worker queue, and does nothing without a DB.
	 */
	void ClearPersistentData()
		{
		if (iDB != null)
			{
			iDB.ClearPersistentData();
			}
		}
		
	// ---------------------------------------------------------------
	//	PRIVATE STUFF
	// ---------------------------------------------------------------
	class TListener implements Observer
		{
		private Object iEv;
		private boolean iActImmediate = true;
		private ArrayList iToDo;
		
		TListener(Object aEv, boolean aActImmediate)
			{
			iEv = aEv;
			iActImmediate = aActImmediate;
			}
		/**
		 * Called once per trigger row by the TDB iterate methods, or directly with a single
		 * command.
		 */
		public void update(Observable aIgnore, Object aCmd)
			{
			if (iActImmediate)
				DoIt(aCmd);
			else
				{
				if (iToDo == null)
					iToDo = new ArrayList(20);
				iToDo.add(aCmd);
				}
			}
		/**
		 * Runs the deferred commands in arrival order and drops the list, so a second call does
		 * nothing.
		 */
		void Stop()
			{
			if (iToDo != null)
				{
				Iterator iter = iToDo.iterator();
				while (iter.hasNext())
					{
					Object oCmd= iter.next();
					DoIt(oCmd);
					}
				iToDo = null;
				}
			}
		/**
		 * The action data is a path string for "hf" and a queue entry id for "qe"; rows read back
		 * from the table hold it as a String, so the "qe" cast holds for them.
		 */
		private void DoIt(Object aCmd)
			{
			TTriggerCmd cmd = (TTriggerCmd) aCmd;			
			if (sAcRFHF.equals(cmd.iAc))
				{
				File hotFile = new File(cmd.iAcData.toString());
				sLogger.debug("ReSubmitWaitEntry for "+hotFile);
				iHotFolderHandler.ReSubmitWaitEntry(hotFile, iEv);
				}
			else
				if (sAcRQE.equals(cmd.iAc))
					{
					String qeId = (String) cmd.iAcData;
					sLogger.debug("Trigger executed:ReSubmitQueueEntry for "+qeId+(iEv != null ? " with event":" without event"));
					iJMFController.GetQueueController().ReRunQueueEntry(qeId, iEv);
					}
				else
					sLogger.error("unknown command:"+cmd.iAc);
			}
		}
	/**
	 * Prints each trigger row as one line to the given writer.
	 */
	private static class TReporter implements Observer
		{
		private PrintWriter iStr;
		
		TReporter(PrintWriter aStr)
			{
			iStr = aStr;
			}
		public void update(Observable aIgnore, Object aCmd)
			{
			TTriggerCmd cmd = (TTriggerCmd) aCmd;			
			iStr.println(cmd.toString());
			}
		}
	/**
	 * Carries one request through the worker queue, and also stands for one stored trigger row
	 * when read back from the table.
	 */
	private final static class TTriggerCmd extends SimpleQueueEntry
		{
		String iKey;
		String iAc;
		Object iAcData;
		String iSource;
		/**
		 * Stored as TrgAtBoot; "1" rows are the ones IterateDistinctTriggers returns at boot.
		 */
		String iTWhenBooting = "1";
		boolean iRemoveTrg = true;
		// the 3 below only used for single commands
		Object iTriggerEv;
		Object iWaitObj;
		Object iResult;
		
		TTriggerCmd(String aTaskDescription)
			{
			super(aTaskDescription);
			}
		/**
		 * Has a null task description, so it is meant for direct use with a listener and is not
		 * dispatched by the worker.
		 */
		TTriggerCmd(String aKey, String aAc, Object aAcData)
			{
			super(null);
			iKey = aKey;
			iAc = aAc;
			iAcData = aAcData;
			}
		void SetKey(String aKey)
			{
			iKey = aKey;
			}
		void SetAc(String aAc)
			{
			iAc = aAc;
			}
		void SetAcData(Object aAcData)
			{
			iAcData = aAcData;
			}
		void SetSource(String aAcOp)
			{
			iSource = aAcOp;
			}
		void SetTWhenBooting(boolean aImportant)
			{
			iTWhenBooting = (aImportant ? "1" : "0");
			}
		void SetTWhenBooting(String aImportant)
			{
			iTWhenBooting = aImportant;
			}
		void SetTriggerEv(Object aTriggerEv)
			{
			iTriggerEv = aTriggerEv;
			}
		void SetRemTrigger(boolean aRemTrg)
			{
			iRemoveTrg = aRemTrg;
			}
		void SetWaitObj(Object aWaitObj)
			{
			iWaitObj = aWaitObj;
			}
		/**
		 * Notifies only when a wait object is set; CountTriggers sets it after its own initial
		 * SetResult, so only the worker's call wakes the waiter.
		 */
		void SetResult(Object aResult)
			{
			iResult = aResult;
			if (iWaitObj != null)
				{
				synchronized (iWaitObj)
					{
					iWaitObj.notifyAll();
					}
				}
			}
		Object GetResult()
			{
			return iResult;
			}
		/**
		 * Format is key - action - data - atBoot, then - source when present, for example "k1 - qe
		 * - 42 - 1 - srcA".
		 */
		public String toString()
			{
			StringBuffer str = new StringBuffer(80);
			str.append(iKey).append(" - ").append(iAc).append(" - ").append(iAcData).append(" - ").append(iTWhenBooting);
			if (iSource != null)
				str.append(" - ").append(iSource);
			return str.toString();
			}
		}
	/**
	 * Owns the queue and the daemon thread that run every queued command in turn, so registers,
	 * deletes and firings never run against the table at the same time.
	 */
	private class TWorker implements Runnable
		{
		private String iName;
		private SimpleQueue iQueue;
		private Thread iThread = null;
		private boolean iContinue = true;
		
		private TWorker(String aName)
			{
			iName = aName;
			// The two numbers are passed to SimpleQueue unexplained.
			iQueue = new SimpleQueue(40, 10);

			// Queued before anything else can be submitted, so it sits ahead of every later
			// command.
			iQueue.AddQueueEntry(new TTriggerCmd(sAcInitialize));
			}
		/**
		 * Starts the queue and thread lazily on first use, then enqueues.
		 */
		void Submit(TTriggerCmd aCmd)
			{
			Start();
			
			iQueue.AddQueueEntry(aCmd);
			}
		/**
		 * After Stop, iContinue is false and nothing is restarted here; a thread is created only
		 * when none is running, since run clears iThread on exit.
		 */
		private void Start()
			{
			if (iContinue)
				{
				iQueue.StartWorking();
				
				if (iThread == null)
					{
					iThread = new Thread(this, iName);
					iThread.setDaemon(true);
					iThread.start();
					}
				}
			}	
		/**
		 * Clears iContinue first so that a concurrent Submit cannot start a new thread after the
		 * queue stops.
		 */
		void Stop()
			{
			iContinue = false;
			iQueue.StopWorking();
			}
		/**
		 * Loops until the queue reports inactive or throws SimpleQueueNotActiveException; any
		 * other error from one command is logged and the next is taken.
		 */
		public void run()						
			{			
			boolean keepOnRunning = true;
				
			while (keepOnRunning && iQueue.IsActive())
				{
				try
					{
					Object oTaskDescr = null;
					
					// A null head entry is skipped and the loop asks again.
					TTriggerCmd triggerCmd = (TTriggerCmd) iQueue.GetHeadEntry();
					if (triggerCmd != null) 
						{
						oTaskDescr = triggerCmd.GetTaskDescription();
						
						String taskDescription = (String) oTaskDescr;
						if (sAcRegister.equals(taskDescription))
							DoRegisterCmd(triggerCmd);
						else
							if (sAcTrigger.equals(taskDescription))
								DoTriggerCmd(triggerCmd);
							else
								if (sAcUnRegister.equals(taskDescription))
									DoUnRegisterCmd(triggerCmd);
								else
									if (sAcHereTrigger.equals(taskDescription))
										DoHereTriggerCmd(triggerCmd);
									else
										if (sAcCountTriggers.equals(taskDescription))
											DoCountTriggers(triggerCmd);
										else
											if (sAcInitialize.equals(taskDescription))
											   	DoInitialize();
						}
					} 
				catch (SimpleQueueNotActiveException e)
					{
					keepOnRunning = false;
					} 
				catch (Throwable t)
					{
					sLogger.error("Problem executing cmd:", t);
					} 
				}
			// Clearing the reference lets a later Start create a fresh thread if iContinue is
			// still true.
			iThread = null;
			}
		/**
		 * The boolean result is not used by the run loop; failures show up only in the log.
		 */
		private boolean DoRegisterCmd(TTriggerCmd aPCmd)
			{
			boolean answ = true;
			
			if (iDB != null)
				{
				try 
					{
					iDB.InsertTrigger(aPCmd);
					} 
				catch (Throwable t)
					{
					sLogger.error("Database: problem inserting trigger", t);
					answ = false;
					}
				}
			else
				{
				sLogger.error("RegisterTrigger:Database problem: no DB.");
				answ = false;
				}
			
			return answ;
			}
		/**
		 * Removes by key and source together, unlike firing, which deletes by one of the two.
		 */
		private boolean DoUnRegisterCmd(TTriggerCmd aPCmd)
			{	
			boolean answ = true;
			
			if (iDB != null)
				{
				try 
					{
					iDB.DeleteTrigger(aPCmd.iKey, aPCmd.iSource);
					} 
				catch (Throwable t)
					{
					sLogger.error("Database: problem removing trigger", t);
					answ = false;
					}
				}
			else
				{
				sLogger.error("UnRegisterTrigger:Database problem: no DB.");
				answ = false;
				}
			
			return answ;
			}
		/**
		 * Selects by key when one is set, otherwise by source; the delete that follows uses the
		 * same choice.
		 */
		private boolean DoTriggerCmd(TTriggerCmd aPCmd)
			{	
			boolean answ = true;
			
			if (iDB != null)
				{
				// Removing triggers defers the actions: rows are read, then deleted, then Stop
				// runs the collected actions. Without removal they run while the rows are being
				// read.
				boolean action = ! aPCmd.iRemoveTrg;
				TListener listener = new TListener(aPCmd.iTriggerEv, action);
				try 
					{
					if (aPCmd.iKey != null)
						iDB.IterateTriggersByKey(aPCmd.iKey, listener);
					else
						iDB.IterateTriggersBySource(aPCmd.iSource, listener);
					} 
				catch (Throwable t)
					{
					sLogger.error("Database: problem firing trigger(1)", t);
					answ = false;
					}
				// The delete runs even when the select failed, so triggers can be removed without
				// their actions having run.
				if (aPCmd.iRemoveTrg)
					try 
						{
						if (aPCmd.iKey != null)
							iDB.DeleteTrigger(aPCmd.iKey);
						else
							iDB.DeleteTriggerBySource(aPCmd.iSource);
						} 
					catch (Throwable t)
						{
						sLogger.error("Database: problem firing trigger(2)", t);
						answ = false;
						}
				// Deferred actions run even if the delete failed.
				if (!action)
					listener.Stop();
				}
			else
				{
				sLogger.error("TriggerCmd:Database problem: no DB.");
				answ = false;
				}

			return answ;
			}
		/**
		 * Errors from the action are logged and the result stays true.
		 */
		private boolean DoHereTriggerCmd(TTriggerCmd aPCmd)
			{
			boolean answ = true;
			
			TListener listener = new TListener(aPCmd.iTriggerEv, true);
			try
				{
				listener.update(null, aPCmd);
				}
			catch (Throwable t)
				{
				sLogger.error("Problem executing HereTrigger.", t);
				}
			
			return answ;
			}
		/**
		 * The consistency cleanup runs before the boot replay, so "qe" triggers whose queue entry
		 * is gone are not replayed.
		 */
		private void DoInitialize()
			{
			if (iDB != null)
				{ 
				try 
					{
					iDB.CheckConsistencyWithQEs();
					} 
				catch (Throwable t)
					{
					sLogger.error("Database: problem initializing(1)", t);
					}
				try 
					{
					// Every replayed action receives the string "Boot-ReExamine" as its event.
					TListener listener = new TListener("Boot-ReExamine", true);
					iDB.IterateDistinctTriggers(listener);
					} 
				catch (Throwable t)
					{
					sLogger.error("Database: problem initializing(2)", t);
					}
				}
			else
				{
				sLogger.error("DoInitialize:Database problem: no DB.");
				}
			}
		/**
		 * On failure no result is set, so CountTriggers waits out its timeout and returns -1.
		 */
		private void DoCountTriggers(TTriggerCmd aPCmd)
			{
			if (iDB != null)
				{
				if (iDB != null)
					{ 
					try 
						{
						String source = (String) aPCmd.iTriggerEv;
						int cntIst = iDB.CountTriggersForSource(source);
						aPCmd.SetResult(new Integer(cntIst));
						} 
					catch (Throwable t)
						{
						sLogger.error("Database: problem CountTriggers", t);
						}
					}
				}
			else
				{
				sLogger.error("DoCountTriggers:Database problem: no DB.");
				}
			}
		}
	/**
	 * Wraps the database access for the Triggers table; all SQL text is built by
	 * PrepareStmOnTrgTable and run on connections held in pooled TStm objects.
	 */
	private static class TDB
		{
		private static final String sTrgTable = "Triggers";
		/**
		 * The sTrgCol* numbers index this array and the two index arrays below, so their order has
		 * to match.
		 */
		private static final String[] sTrgCols = 
			{"TrgKey", "TrgAc", "TrgData", "TrgSource", "TrgAtBoot"};
		private static final short sTrgColKey = 0;
		private static final short sTrgColAc = 1;
		private static final short sTrgColData = 2;
		private static final short sTrgColSource = 3;
		private static final short sTrgColAtBoot = 4;
		/**
		 * Filled by the schema's MakeSQLInsert and MakeSQLSelect calls, then used as JDBC
		 * parameter and column positions in InsertTrigger and FetchTrigger.
		 */
		private short[] iTrgInsIdxs = new short[sTrgCols.length];
		private short[] iTrgSelIdxs = new short[sTrgCols.length];

		/**
		 * SQL texts shared by every TStm, which prepares them lazily on its own connection.
		 */
		private String iTrgInsStm;
		private String iTrgSelStm;
		private String iTrgSelStm2;
		private String iTrgSel2Stm;
		private String iTrgDelStm;
		private String iTrgDelStm2;
		
		private DB_TDB iDB;
		private DB_TTableSchema iTrgSch;
		
		/**
		 * Pool of two TStm objects, so at most two statement sets are handed out.
		 */
		private TStmPool iStmPool;
		
		TDB(DB_TDB aDB)
			{
			iDB = aDB;
			iStmPool = new TStmPool(2);
			}
 		Hashtable GetDebugInfo()
 			{
			Hashtable info = iDB.GetDebugInfo();
			info.put("JMF_TDB-Stm", iStmPool.GetDebugInfo());
			return info;
			}
		/**
		 * On the prepare-shutdown event the statement pool is shut down.
		 */
		public void HandleEvent(DB_TEvent aEvent)
			{
			if (DB_TEvent.sOpPrepareShutDown.equals(aEvent.GetOp()))
				{
				iStmPool.ShutDown(false);
				}
			}
		/**
		 * Drops the table through the verified schema when known, else by name.
		 */
		void ReInitialize() throws Exception
			{
			if (iTrgSch != null)
				iDB.DropTable(iTrgSch);
			else
				iDB.DropTable(sTrgTable);
			}
		/**
		 * Must run before any statement is used, since the SQL texts and index arrays are set in
		 * PrepareStmOnTrgTable.
		 */
		void CreateExpectedDBStructure()
			{
			iTrgSch = iDB.VerifyTable(sTrgTable);
			PrepareStmOnTrgTable();
			}
		void ClearPersistentData()
			{
			try 
				{
				iDB.DeleteRecords(iTrgSch, null);
				} 
			catch (Throwable th)
				{
				sLogger.error("Problem deleting triggers:", th);
				}
			}
		/**
		 * Each filter gets an empty value and the statements are later bound with setString(1,
		 * ...), so each WHERE clause carries one parameter.
		 */
		private void PrepareStmOnTrgTable()
			{
			iTrgInsStm = iTrgSch.MakeSQLInsert(sTrgCols, iTrgInsIdxs);
			sLogger.debug("Trg Insert statement:"+iTrgInsStm);
			iTrgSel2Stm = iTrgSch.MakeSQLSelect(null, null, null, sTrgCols, iTrgSelIdxs);
			
			DB_TFilterSet filterSet  = new DB_TFilterSet();
			filterSet.Add(new DB_TFilter(sTrgCols[sTrgColKey], " = ", ""));
			iTrgSelStm = iTrgSch.MakeSQLSelect(null, filterSet.AsWhereClauseString(false), null, sTrgCols, iTrgSelIdxs);
			
			DB_TFilterSet filterSet2  = new DB_TFilterSet();
			filterSet2.Add(new DB_TFilter(sTrgCols[sTrgColSource], " = ", ""));
			iTrgSelStm2 = iTrgSch.MakeSQLSelect(null, filterSet2.AsWhereClauseString(false), null, sTrgCols, iTrgSelIdxs);

			DB_TFilterSet filterSet3  = new DB_TFilterSet();
			filterSet3.Add(new DB_TFilter(sTrgCols[sTrgColKey], " = ", ""));
			iTrgDelStm = iTrgSch.MakeSQLDelete(filterSet3.AsWhereClauseString());
			
			DB_TFilterSet filterSet4  = new DB_TFilterSet();
			filterSet4.Add(new DB_TFilter(sTrgCols[sTrgColSource], " = ", ""));
			iTrgDelStm2 = iTrgSch.MakeSQLDelete(filterSet4.AsWhereClauseString());
			}
		void InsertTrigger(TTriggerCmd aPCmd) throws Exception
			{
			TStm os = null;
			try 
				{
				os = BorrowStatements();
				InsertTrigger(os.GetTrgInsStm(), aPCmd);
				}
			catch (DataTruncation dt) 
				{
				// Maps the JDBC parameter index from the truncation back to a column name by
				// searching iTrgInsIdxs; any failure of this lookup only skips the warning.
				try 
					{
					int index = dt.getIndex();
					int colIdx = -1;
					for (int i = 0; colIdx < 0 && i < iTrgInsIdxs.length; i++)
						{
						if (iTrgInsIdxs[i] == index)
							colIdx = i;
						}
					sLogger.warn("InsertTrigger:truncation for "+sTrgCols[colIdx]+" size:"+dt.getDataSize());
					} 
				catch (Throwable th)
					{
					}
				// Unlike the other errors, a truncation does not give up the statement set; the
				// finally block returns it to the pool.
				sLogger.error(this, dt);
				throw dt;
				} 
			catch (SQLException sql)
				{
				sLogger.error("Problem InsertTrigger.", sql);
				GiveUpStatements(os);
				os = null;
				throw sql;
				} 
			catch (Throwable th)
				{
				sLogger.error("Problem InsertTrigger.", th);
				GiveUpStatements(os);
				os = null;
				throw new Exception("Check log file.");
				} 
			finally
				{
				ReturnStatements(os);
				}
			}
		/**
		 * Action data is stored as its toString text, so a File or other object comes back as a
		 * String after reload.
		 */
		private void InsertTrigger(PreparedStatement aPS, TTriggerCmd aPCmd) throws Exception
			{
			aPS.setString(iTrgInsIdxs[sTrgColKey], aPCmd.iKey);
			aPS.setString(iTrgInsIdxs[sTrgColAc],  aPCmd.iAc);
			// Action data is stored as its toString text, so after a reload it is always a String;
			// the "hf" action makes a File of that text, the "qe" action casts it back to String.
			String dataStr = (aPCmd.iAcData != null ? aPCmd.iAcData.toString() : null);
			aPS.setString(iTrgInsIdxs[sTrgColData], dataStr);
			aPS.setString(iTrgInsIdxs[sTrgColSource], aPCmd.iSource);
			aPS.setString(iTrgInsIdxs[sTrgColAtBoot], aPCmd.iTWhenBooting);

			aPS.executeUpdate();
			}
		/**
		 * Builds a command with a null task description from the current row; it only carries data
		 * to the observer.
		 */
		private TTriggerCmd FetchTrigger(ResultSet aRs) throws Exception
			{
			TTriggerCmd rCmd = new TTriggerCmd(null);

			rCmd.SetKey(aRs.getString(iTrgSelIdxs[sTrgColKey]));
			rCmd.SetAc(aRs.getString(iTrgSelIdxs[sTrgColAc]));
			rCmd.SetAcData(aRs.getString(iTrgSelIdxs[sTrgColData]));
			rCmd.SetSource(aRs.getString(iTrgSelIdxs[sTrgColSource]));
			rCmd.SetTWhenBooting(aRs.getString(iTrgSelIdxs[sTrgColAtBoot]));
			
			return rCmd;
			}
		void DeleteTrigger(String aKey) throws Exception
			{
			DeleteTriggerBy(true, aKey);
			}
		void DeleteTriggerBySource(String aSource) throws Exception
			{
			DeleteTriggerBy(false, aSource);
			}
		/**
		 * Chooses the by-key or by-source delete statement; for example a null key in DoTriggerCmd
		 * leads here with aKey false.
		 */
		private void DeleteTriggerBy(boolean aKey, String aValue) throws Exception
			{
			TStm os = null;
			try 
				{
				os = BorrowStatements();
				PreparedStatement ps = (aKey ? os.GetTrgDelStm() : os.GetTrgDelStm2());
				// An error gives up the whole statement set rather than returning it, so the pool
				// discards that connection and its statements.
				ps.setString(1, aValue);
				
				ps.executeUpdate();
				}
			catch (SQLException sql)
				{
				sLogger.error(this, sql);
				GiveUpStatements(os);
				os = null;
				throw sql;
				} 
			catch (Throwable th)
				{
				sLogger.error(this, th);
				GiveUpStatements(os);
				os = null;
				throw new Exception("Check log file.");
				} 
			finally
				{
				ReturnStatements(os);
				}	
			}
		/**
		 * Builds its filter per call instead of using a prepared statement, because the source may
		 * be null and then needs IS NULL.
		 */
		void DeleteTrigger(String aKey, String aSource) throws Exception
			{
			TStm os = null;
			try 
				{
  				DB_TFilterSet filterSet  = new DB_TFilterSet();
  				filterSet.Add(new DB_TFilter(sTrgCols[sTrgColSource], (aSource == null ? " IS NULL " : " = "), aSource));
				filterSet.Add(new DB_TFilter(sTrgCols[sTrgColKey], " = ", aKey));
				// Combines the two filters with AND, so both source and key must match.
				filterSet.AddAnd();
  				
				os = BorrowStatements();				
				Connection con = os.GetConnection();
				iDB.DeleteRecords(con, iTrgSch, filterSet);
				}
			catch (SQLException sql)
				{
				sLogger.error(this, sql);
				GiveUpStatements(os);
				os = null;
				throw sql;
				} 
			catch (Throwable th)
				{
				sLogger.error(this, th);
				GiveUpStatements(os);
				os = null;
				throw new Exception("Check log file.");
				} 
			finally
				{
				ReturnStatements(os);
				}	
			}
		void IterateTriggersByKey(String aKey, Observer aHandler) throws Exception
			{
			IterateTriggers(true, aKey, aHandler);
			}
		void IterateTriggersBySource(String aSource, Observer aHandler) throws Exception
			{
			IterateTriggers(false, aSource, aHandler);
			}
		/**
		 * Each row is handed to aHandler while the result set is still open; an immediate listener
		 * therefore runs actions before the rows are closed.
		 */
		private void IterateTriggers(boolean aByKey, String aValue, Observer aHandler) throws Exception
			{
			TStm os = null;
			try 
				{
				os = BorrowStatements();
				PreparedStatement ps = (aByKey ? os.GetTrgSelStm() : os.GetTrgSelStm2());
				ps.setString(1, aValue);
				ResultSet rs = ps.executeQuery();
				while (rs.next())
					{
					TTriggerCmd rCmd = FetchTrigger(rs);
					aHandler.update(null, rCmd);
					}
				rs.close();
				}
			catch (SQLException sql)
				{
				sLogger.error("", sql);
				GiveUpStatements(os);
				os = null;
				throw sql;
				} 
			catch (Throwable th)
				{
				sLogger.error("", th);
				GiveUpStatements(os);
				os = null;
				throw new Exception("Check log file.");
				} 
			finally
				{
				ReturnStatements(os);
				}	
			}
		/**
		 * Uses a plain statement on the pooled connection for the unfiltered select and closes it
		 * here, since TStm does not cache this one.
		 */
		void IterateAllTriggers(Observer aHandler) throws Exception
			{
			TStm os = null;
			try 
				{
				os = BorrowStatements();
				Statement stmQ = os.GetConnection().createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				ResultSet rs = stmQ.executeQuery(iTrgSel2Stm);
				while (rs.next())
					{
					TTriggerCmd rCmd = FetchTrigger(rs);
					aHandler.update(null, rCmd);
					}
				rs.close();
				stmQ.close();
				}
			catch (SQLException sql)
				{
				sLogger.error(this, sql);
				GiveUpStatements(os);
				os = null;
				throw sql;
				} 
			catch (Throwable th)
				{
				sLogger.error(this, th);
				GiveUpStatements(os);
				os = null;
				throw new Exception("Check log file.");
				} 
			finally
				{
				ReturnStatements(os);
				}	
			}
		/**
		 * Returns each distinct data and action pair among rows flagged at boot, so two triggers
		 * with data "42" and action "qe" under different keys yield one replay.
		 */
		void IterateDistinctTriggers(Observer aHandler) throws Exception
			{
			TStm os = null;
			try 
				{
				DB_TFilterSet filterSet  = new DB_TFilterSet();
				filterSet.Add(new DB_TFilter(sTrgCols[sTrgColAtBoot], " = ", "1"));
				// The filter value is also bound as parameter 1, so the WHERE clause has one
				// placeholder.
				String selStm = "select distinct TrgData, TrgAc from Triggers"+filterSet.AsWhereClauseString();  				
				os = BorrowStatements();
				Connection con = os.GetConnection();
				PreparedStatement ps = con.prepareStatement(selStm);
				ps.setString(1, "1");
				
				ResultSet rs = ps.executeQuery();
				while (rs.next())
					{
					TTriggerCmd rCmd = new TTriggerCmd(null);
					rCmd.SetAcData(rs.getString(1));
					rCmd.SetAc(rs.getString(2));
					aHandler.update(null, rCmd);
					}
				rs.close();
				ps.close();
				}
			catch (SQLException sql)
				{
				sLogger.error(this, sql);
				GiveUpStatements(os);
				os = null;
				throw sql;
				} 
			catch (Throwable th)
				{
				sLogger.error(this, th);
				GiveUpStatements(os);
				os = null;
				throw new Exception("Check log file.");
				} 
			finally
				{
				ReturnStatements(os);
				}	
			}
		/**
		 * Deletes "qe" triggers whose TrgData matches no EntryId in queueentries, and returns the
		 * number of rows deleted.
		 */
		int CheckConsistencyWithQEs() throws Exception
			{
			int nDel = 0;
			
			TStm os = null;
			String sql = "delete from "+sTrgTable+" where TrgAc = 'qe' and not exists "+
				"(select EntryId from queueentries where queueentries.EntryId = "+sTrgTable+".TrgData)";
			try 
				{
				os = BorrowStatements();
				Connection con = os.GetConnection();
				Statement stm = con.createStatement();
				nDel = stm.executeUpdate(sql);
				stm.close();
				} 
			catch (SQLException sql2)
				{
				sLogger.error("Problem in CheckConsistencyWithQEs:", sql2);
				GiveUpStatements(os);
				os = null;
				throw sql2;
				} 
			catch (Throwable th)
				{
				sLogger.error("Problem in CheckConsistencyWithQEs:", th);
				GiveUpStatements(os);
				os = null;
				throw new Exception("Check log file.");
				} 
			finally
				{
				ReturnStatements(os);
				}	
			return nDel;
			}
		/**
		 * A null source counts rows whose source IS NULL, matching the null handling in
		 * DeleteTrigger(key, source).
		 */
		int CountTriggersForSource(String aSource) throws Exception
			{
			DB_TFilterSet filterSet  = new DB_TFilterSet();
			if (aSource == null)
				filterSet.Add(new DB_TFilter(sTrgCols[sTrgColSource], " IS NULL ", null));
			else
				filterSet.Add(new DB_TFilter(sTrgCols[sTrgColSource], " = ", aSource));
			
			return CountTriggers(filterSet);
			}
		private int CountTriggers(DB_TFilterSet aFilterSet) throws Exception
			{
			int nAnsw = 0;
			
			TStm os = null;
			try 
				{
				os = BorrowStatements();
				Connection con = os.GetConnection();
				nAnsw = iDB.CountRecords(con, iTrgSch, aFilterSet);
				} 
			catch (SQLException sql2)
				{
				sLogger.error("Problem in CountTriggers:", sql2);
				GiveUpStatements(os);
				os = null;
				throw sql2;
				} 
			catch (Throwable th)
				{
				sLogger.error("Problem in CountTriggers:", th);
				GiveUpStatements(os);
				os = null;
				throw new Exception("Check log file.");
				} 
			finally
				{
				ReturnStatements(os);
				}	
			return nAnsw;
			}
		/**
		 * Each borrowed TStm must go back through ReturnStatements or GiveUpStatements; every
		 * caller does this in its finally or catch blocks.
		 */
		private TStm BorrowStatements()
			{
			return (TStm) iStmPool.CheckOut();
			}
		private void ReturnStatements(TStm aOs)
			{
			if (aOs != null)
				iStmPool.CheckIn(aOs);
			}
		/**
		 * Removes the set from the pool and frees its statements and connection; a null set passes
		 * through, since ExpireResource checks for null.
		 */
		private void GiveUpStatements(TStm aOs)
			{
			if (aOs != null)
				iStmPool.ThrowOut(aOs);
			iStmPool.ExpireResource(aOs);
			}

		private class TStmPool extends DB_TResourcePool
			{
			/**
			 * Pool size is given as both the second and third argument.
			 */
			TStmPool(int aPoolSize)
				{
				super(-1L, aPoolSize, aPoolSize);
				}
			public Object CreateResource()
				{
				return new TStm();
				}
			/**
			 * Every TStm counts as valid; broken ones are removed only through GiveUpStatements.
			 */
			public boolean ValidateResource(Object aRes)
				{
				return true;
				}
			public void ExpireResource(Object aRes)
				{
				try 
					{
					if (aRes != null)
						((TStm) aRes).Free(); 
					} 
				catch (Exception e)
					{
					sLogger.error(this, e);
					}
				}
			}
		/**
		 * One pooled set: a borrowed connection plus the five prepared statements, each created on
		 * first use.
		 */
		private class TStm
			{
			private Connection iCon;
			
			private PreparedStatement iTrgSelStm_;
			private PreparedStatement iTrgSelStm2_;
			private PreparedStatement iTrgInsStm_;
			private PreparedStatement iTrgDelStm_;
			private PreparedStatement iTrgDelStm2_;
			
			/**
			 * Closes each statement, ignoring close errors, then returns the connection to the
			 * database, so the next use borrows a new one.
			 */
			void Free()
				{
				if (iTrgSelStm_ != null)
					{	
					try 
						{
						iTrgSelStm_.close();
						} 
					catch (Throwable th)
						{
						}
					finally
						{
						iTrgSelStm_ = null;
						}
					}
				if (iTrgSelStm2_ != null)
					{	
					try 
						{
						iTrgSelStm2_.close();
						} 
					catch (Throwable th)
						{
						}
					finally
						{
						iTrgSelStm2_ = null;
						}
					}
				if (iTrgInsStm_ != null)
					{	
					try 
						{
						iTrgInsStm_.close();
						} 
					catch (Throwable th)
						{
						}
					finally
						{
						iTrgInsStm_ = null;
						}
					}
				if (iTrgDelStm_ != null)
					{	
					try 
						{
						iTrgDelStm_.close();
						} 
					catch (Throwable th)
						{
						}
					finally
						{
						iTrgDelStm_ = null;
						}
					}
				if (iTrgDelStm2_ != null)
					{	
					try 
						{
						iTrgDelStm2_.close();
						} 
					catch (Throwable th)
						{
						}
					finally
						{
						iTrgDelStm2_ = null;
						}
					}
				
				if (iDB != null)
					iDB.ReturnConnection(iCon);
				iCon = null;
				}	
			/**
			 * Borrows a connection only once per TStm and keeps it until Free.
			 */
			private void SetupConn() throws Exception
				{
				if (iDB == null)
					throw new Exception("No Database.");
				
				if (iCon == null)
					iCon = iDB.BorrowConnection();
				if (iCon == null)
					throw new Exception("No Connection could be made.");
				}	
			Connection GetConnection() throws Exception
				{
				SetupConn();			
				return iCon;
				}
			/**
			 * Prepares on first request and then reuses the statement for the life of this TStm's
			 * connection.
			 */
			PreparedStatement GetTrgSelStm() throws Exception
				{
				if (iTrgSelStm_ == null)
					{
					SetupConn();
					iTrgSelStm_ = iCon.prepareStatement(iTrgSelStm);
					}
				return iTrgSelStm_;
				}
			PreparedStatement GetTrgSelStm2() throws Exception
				{				
				if (iTrgSelStm2_ == null)
					{
					SetupConn();
					iTrgSelStm2_ = iCon.prepareStatement(iTrgSelStm2);
					}
				return iTrgSelStm2_;
				}
			PreparedStatement GetTrgInsStm() throws Exception
				{
				if (iTrgInsStm_ == null)
					{
					SetupConn();
					iTrgInsStm_ = iCon.prepareStatement(iTrgInsStm);
					}
				return iTrgInsStm_;
				}
			PreparedStatement GetTrgDelStm() throws Exception
				{
				if (iTrgDelStm_ == null)
					{
					SetupConn();
					iTrgDelStm_ = iCon.prepareStatement(iTrgDelStm);
					}
				return iTrgDelStm_;
				}
			PreparedStatement GetTrgDelStm2() throws Exception
				{
				if (iTrgDelStm2_ == null)
					{
					SetupConn();
					iTrgDelStm2_ = iCon.prepareStatement(iTrgDelStm2);
					}
				return iTrgDelStm2_;
				}
			}
		}
	}
