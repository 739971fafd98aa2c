/*
 * Keeps the JMF queues of the server as one shared list of entries, guarded by this controller's
 * monitor, plus one thread per queue. Each queue's thread blocks in NextEntry until one of its
 * Waiting entries can run, hands it to the queue's back end, and then either suspends it or
 * finishes it through FinishedQueueEntry. JMF messages come in through THandler and change queue
 * flags or entry states under the same monitor. They then call notifyAll so the queue threads look
 * for work again. Every state change goes through Changed, which stores the entry when a table is
 * set up and sends a QueueStatus signal.
 */
package com.dorviza.jdf.jmf.que;

import com.ralletor.bg.core.server.gen.db.DB_TDB;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.db.DB_TTableSchema;
import com.dorviza.jdf.core.DeviceManagerFactory;
import com.dorviza.jdf.core.JDF_ENotSupportedException;
import com.dorviza.jdf.core.JDF_TDevice;
import com.dorviza.jdf.core.JDF_TFolderWatcher;
import com.dorviza.jdf.core.JDF_TMiscFactory;
import com.dorviza.jdf.core.JDF_TProxyProvider;
import com.dorviza.jdf.core.JDF_TRFil;
import com.dorviza.jdf.core.JDF_TUtl;
import com.dorviza.jdf.core.JMF_IController;
import com.dorviza.jdf.core.JMF_IEvListener;
import com.dorviza.jdf.core.JMF_IMessageHandler;
import com.dorviza.jdf.core.JMF_IMessageHandlerFactory;
import com.dorviza.jdf.core.JMF_IQueueBackEnd;
import com.dorviza.jdf.core.JMF_IQueueBackEndFactory;
import com.dorviza.jdf.core.JMF_IQueueController;
import com.dorviza.jdf.core.JMF_IReturnJDFHandler;
import com.dorviza.jdf.core.JMF_TOutgoingSignalHandler;
import com.dorviza.jdf.core.JMF_TQReq;
import com.dorviza.jdf.core.JMF_TReq;
import com.dorviza.jdf.jmf.sender.JMFSender;
import com.dorviza.jdf.wrapper.JDFPCommand;
import com.dorviza.jdf.wrapper.JDFPMessage;
import com.dorviza.jdf.wrapper.JDFPResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.cip4.jdflib.auto.JDFAutoQueueEntry;
import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.core.JDFElement;
import org.cip4.jdflib.core.JDFParser;
import org.cip4.jdflib.core.VString;
import org.cip4.jdflib.jmf.JDFMessage;
import org.cip4.jdflib.jmf.JDFQueue;
import org.cip4.jdflib.jmf.JDFQueueEntry;
import org.cip4.jdflib.jmf.JDFQueueEntryDef;
import org.cip4.jdflib.jmf.JDFQueueEntryPriParams;
import org.cip4.jdflib.jmf.JDFQueueFilter;
import org.cip4.jdflib.jmf.JDFQueueSubmissionParams;
import org.cip4.jdflib.jmf.JDFResponse;
import org.cip4.jdflib.jmf.JDFReturnQueueEntryParams;
import org.cip4.jdflib.jmf.JDFSignal;
import org.cip4.jdflib.node.JDFNode;
import org.cip4.jdflib.resource.JDFDevice;
import org.cip4.jdflib.util.JDFDate;
import org.w3c.dom.Element;

/**
 * The JMF queues of the server. Each queue runs its waiting entries one at a time, highest
 * priority first, on a thread of its own through the back end it was added with, and answers the
 * queue messages addressed to it (JMF DeviceID = queue name). A finished entry's JDF goes to the
 * entry's ReturnURL or ReturnJMF. With a database the entries are kept in table queueentries.
 */
public class JMF_TQueueController implements JMF_IQueueController, JMF_IMessageHandlerFactory
{
	private static Logger sLogger = Logger.getLogger(JMF_TQueueController.class);

	private static final String sKnownMessages = "KnownMessages";
	/**
	 * Command and query types listed in the answer to a KnownMessages query.
	 */
	private static final String[] sCommands = { "SubmitQueueEntry", "HoldQueue", "ResumeQueue", "OpenQueue", "CloseQueue", "FlushQueue",
		"AbortQueueEntry", "HoldQueueEntry", "ResumeQueueEntry", "RemoveQueueEntry", "SetQueueEntryPriority" };
	private static final String[] sQueries = { "QueueStatus" };

	// queue entry states besides sCompleted and sAborted
	private static final String sWaiting = "Waiting";
	private static final String sHeld = "Held";
	private static final String sRunning = "Running";
	private static final String sSuspended = "Suspended";

	private static final String sTable = "queueentries";
	/**
	 * Column order of the table; the sCol* indexes below point into this array and, plus one, give
	 * the JDBC column numbers of a select over sCols.
	 */
	private static final String[] sCols = { "EntryId", "QueueName", "Status", "Priority", "Submitted", "Data" };
	private static final int sColId = 0;
	private static final int sColQueue = 1;
	private static final int sColStatus = 2;
	private static final int sColPriority = 3;
	private static final int sColSubmitted = 4;
	private static final int sColData = 5;

	/**
	 * Last number handed out by NewQEId; static, so ids stay unique across every controller in the
	 * process.
	 */
	private static long sLastId = 0;

	private JDF_TMiscFactory iMiscFactory;
	private JMF_TOutgoingSignalHandler iOutgoingSignalHandler;
	private JDF_TFolderWatcher iFolderWatcher;
	private File iTempDir;
	private File iCentralDir;
	private JMF_IReturnJDFHandler iReturnJDFHandler;
	private JMF_IController iJMFController;

	private DB_TDB iDB;
	private DB_TTableSchema iSch;
	/**
	 * Parameter positions of the six columns, filled by MakeSQLInsert at Start and used by Bind
	 * for both the insert and the update statement.
	 */
	private short[] iIdx = new short[sCols.length];
	private String iInsStm, iUpdStm, iDelStm;

	/**
	 * Back end factories by their configured Name; a queue looks up its factory here when it is
	 * added.
	 */
	private final Hashtable<String, JMF_IQueueBackEndFactory> iBackEndFactories = new Hashtable<String, JMF_IQueueBackEndFactory>(5);
	private final Map<String, TQueue> iQueues = new LinkedHashMap<String, TQueue>(5);
	/**
	 * Entries of all queues in the order they were added or loaded. Reads and writes hold this
	 * object's monitor, and the queue threads wait on that same monitor.
	 */
	private final List<TEntry> iEntries = new ArrayList<TEntry>(20);
	private final List<JMF_IEvListener> iEvListeners = new ArrayList<JMF_IEvListener>(2);
	/**
	 * Set by Start; a queue added later starts its thread at once, one added before waits for
	 * Start.
	 */
	private boolean iStarted = false;
	/**
	 * Once set, NextEntry returns null, so each queue thread ends after its running entry.
	 */
	private boolean iStopping = false;

	public JMF_TQueueController()
	{
	}

	// ---------------------------------------------------------------- injected

	public JDF_TMiscFactory GetMiscFactory()
	{
		return iMiscFactory;
	}

	public void SetMiscFactory(JDF_TMiscFactory aMiscFactory)
	{
		iMiscFactory = aMiscFactory;
	}

	public void SetOutgoingSignalHandler(JMF_TOutgoingSignalHandler aHandler)
	{
		iOutgoingSignalHandler = aHandler;
	}

	public JMF_TOutgoingSignalHandler GetOutgoingSignalHandler()
	{
		return iOutgoingSignalHandler;
	}

	public void SetJMFController(JMF_IController aController)
	{
		iJMFController = aController;
	}

	public JMF_IController GetJMFController()
	{
		return iJMFController;
	}

	public JDF_TFolderWatcher GetFolderWatcher()
	{
		return iFolderWatcher;
	}

	public void SetFolderWatcher(JDF_TFolderWatcher aFolderWatcher)
	{
		iFolderWatcher = aFolderWatcher;
	}

	public File GetTempDir()
	{
		return iTempDir;
	}

	public void SetTempDir(File aDir)
	{
		iTempDir = aDir;
	}

	/**
	 * The folder of the application below the central dir, created when missing.
	 */
	public File GetCentralDir(String aApp)
	{
		// For example, a central dir /srv/c and aApp "qws" give /srv/c/qws.
		File dir = new File(iCentralDir, aApp);
		if (!dir.exists())
			dir.mkdirs();
		return dir;
	}

	public void SetCentralDir(File aCentralDir)
	{
		iCentralDir = aCentralDir;
	}

	public void SetReturnJDFHandler(JMF_IReturnJDFHandler aHandler)
	{
		iReturnJDFHandler = aHandler;
	}

	public void setDeviceManagerFactory(DeviceManagerFactory aFactory)
	{
	}

	public void setProxyProvider(JDF_TProxyProvider aProvider)
	{
	}

	public void SetDB(DB_TDB aDB)
	{
		iDB = aDB;
	}

	public synchronized void AddJMFEvListener(JMF_IEvListener aListener)
	{
		iEvListeners.add(aListener);
	}

	// ---------------------------------------------------------------- configuration

	/**
	 * QueueBackEnd/{Name, Class}: Class is a JMF_IQueueBackEndFactory, known to the queues by Name.
	 */
	public boolean AddBackEndFactory(Element aConfig)
	{
		String name = JDF_TUtl.GetTextOfChild(aConfig, "Name");
		String className = JDF_TUtl.GetTextOfChild(aConfig, "Class");
		try
		{
			// The class needs a public no-argument constructor; any failure, including a
			// ClassCastException, is logged and gives false.
			JMF_IQueueBackEndFactory fac = (JMF_IQueueBackEndFactory) Class.forName(className).newInstance();
			fac.AcceptControllerInjection(this);
			iBackEndFactories.put(name, fac);
			return true;
		}
		catch (Throwable t)
		{
			sLogger.error("QueueBackEnd factory failed:" + name, t);
			return false;
		}
	}

	/**
	 * Adds the queue aQueueName run by the back end factory named aBackEnd ("Default" when not
	 * given); aConfig, the queue's Config element or null, goes to the factory.
	 */
	public boolean AddQueue(String aQueueName, String aBackEnd, Element aConfig) throws Exception
	{
		// The factory named "Default" must have been added with AddBackEndFactory, otherwise the
		// queue is refused.
		String beName = (aBackEnd == null || aBackEnd.length() == 0) ? "Default" : aBackEnd;
		JMF_IQueueBackEndFactory fac = iBackEndFactories.get(beName);
		if (fac == null)
		{
			sLogger.error("No QueueBackEnd " + beName + " for queue " + aQueueName);
			return false;
		}
		TQueue q = new TQueue(aQueueName, beName, fac.GetBackEndForQueue(aQueueName, aConfig));
		synchronized (this)
		{
			// A second queue with the same name replaces the first in the map, but the first one's
			// thread, if started, keeps running.
			iQueues.put(aQueueName, q);
			if (iStarted)
				q.start();
		}
		return true;
	}

	/**
	 * Known property: "JMF" (Boolean); a queue with JMF false is only fed from within the server
	 * (e.g. by a hot folder), JMF over http addressed to it is refused.
	 */
	public boolean SetQueueProperty(String aQueueName, String aProperty, Object aValue)
	{
		TQueue q = iQueues.get(aQueueName);
		if (q == null || !"JMF".equals(aProperty))
			return false;
		// aValue must be a Boolean; any other type throws a ClassCastException.
		q.iJMF = ((Boolean) aValue).booleanValue();
		return true;
	}

	public Set<String> ListQueueNames()
	{
		return new LinkedHashSet<String>(iQueues.keySet());
	}

	// ---------------------------------------------------------------- life cycle

	/**
	 * Reads the kept entries (an entry that was running is run again), then starts the queues.
	 */
	public void Start()
	{
		// When VerifyTable throws, iSch stays null and Store and Forget do nothing, so the queues
		// run without keeping their entries.
		if (iDB != null)
		{
			try
			{
				iSch = iDB.VerifyTable(sTable);
				// One filter on EntryId gives the WHERE clause shared by the update and the
				// delete; its single parameter is bound with the entry id.
				DB_TFilterSet byId = new DB_TFilterSet();
				byId.Add(new DB_TFilter(sCols[sColId], " = ", ""));
				iInsStm = iSch.MakeSQLInsert(sCols, iIdx);
				// same column order as the insert, the id of the WHERE follows the columns
				iUpdStm = iSch.MakeSQLUpdate(sCols, byId.AsWhereClauseString());
				iDelStm = iSch.MakeSQLDelete(byId.AsWhereClauseString());
				// Loaded before the queue threads start, so they see the kept entries at their
				// first look; only queues added before Start get their entries back.
				LoadEntries();
			}
			catch (Throwable t)
			{
				sLogger.error("Queue entries database problem.", t);
			}
		}
		synchronized (this)
		{
			iStarted = true;
			for (TQueue q : iQueues.values())
				q.start();
		}
	}

	/**
	 * Stops the queues after their running entry; waits at most aMs for that (0: does not wait).
	 */
	public boolean WaitUntilStopped(long aMs)
	{
		synchronized (this)
		{
			iStopping = true;
			// Wakes every queue thread blocked in NextEntry so it sees iStopping and returns.
			notifyAll();
		}
		// One deadline for all queues: with aMs 5000 and a first join that takes 3000 ms, the
		// second queue gets at most 2000 ms.
		long end = System.currentTimeMillis() + aMs;
		boolean stopped = true;
		for (TQueue q : iQueues.values())
		{
			long left = end - System.currentTimeMillis();
			try
			{
				if (left > 0)
					q.join(left);
			}
			catch (InterruptedException e)
			{
			}
			// True only when every queue thread has ended; with aMs 0 no join happens and the
			// result tells whether they had all ended already.
			stopped &= !q.isAlive();
		}
		return stopped;
	}

	/**
	 * Forgets all entries, kept ones included.
	 */
	public void ClearDB()
	{
		synchronized (this)
		{
			iEntries.clear();
		}
		if (iSch != null)
		{
			try
			{
				iDB.DeleteRecords(iSch, null);
			}
			catch (Throwable t)
			{
				sLogger.error("Problem deleting queue entries:", t);
			}
		}
	}

	public synchronized String GetInfo()
	{
		StringBuffer sb = new StringBuffer(500);
		for (TQueue q : iQueues.values())
		{
			// Gives lines such as "Queue:Q1 Status:Waiting BackEnd:Default", then the back end's
			// info and one indented line per entry of that queue.
			sb.append("Queue:").append(q.iName).append(" Status:").append(QueueStatus(q)).append(" BackEnd:").append(q.iBackEndName);
			if (!q.iJMF)
				sb.append(" JMF:0");
			sb.append("\n  ").append(q.iBackEnd.GetInfo()).append("\n");
			for (TEntry e : iEntries)
				if (e.iQueue == q)
					sb.append("  QueueEntry:").append(e.iReq.getQEId()).append(" ").append(e.iStatus).append(" Priority:").append(e.iPriority)
						.append(" JobID:").append(e.iJobID).append("\n");
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- entries

	public JMF_TQReq GetQueueEntry(String aQEId)
	{
		TEntry e = Find(aQEId);
		return e == null ? null : e.iReq;
	}

	public synchronized JMF_TQReq GetQueueEntryViaLink(String aLink)
	{
		for (TEntry e : iEntries)
			if (aLink.equals(e.iReq.getLinkID()))
				return e.iReq;
		return null;
	}

	/**
	 * Keeps the changes a back end made to the entry.
	 */
	public void UpdatedQueueEntry(JMF_TQReq aReq)
	{
		TEntry e = Find(aReq.getQEId());
		if (e != null)
			Store(e);
	}

	/**
	 * Runs a suspended entry again (its JDF waited for aControlObject, e.g. a trigger's event).
	 */
	public void ReRunQueueEntry(String aQEId, Object aControlObject)
	{
		TEntry e = Find(aQEId);
		if (e == null)
		{
			sLogger.warn("ReRunQueueEntry: unknown queue entry " + aQEId);
			return;
		}
		// The control object travels to the back end as the first element of the request's trigger
		// events.
		Vector ev = new Vector(1);
		ev.add(aControlObject);
		synchronized (this)
		{
			e.iReq.setTriggerEv(ev);
			// A suspended entry goes back to Waiting; a running one is marked so RunEntry sets it
			// to Waiting instead of Suspended when the back end again gives no result.
			if (sSuspended.equals(e.iStatus))
				e.iStatus = sWaiting;
			else if (sRunning.equals(e.iStatus))
				e.iReRun = true;
			notifyAll();
		}
		Changed(e);
	}

	/**
	 * The entry ended: it gets status Completed, or Aborted for aStatus Aborted and Error, and aJDF
	 * goes to its ReturnURL, its ReturnJMF, or else the unspecified return destination.
	 */
	public void FinishedQueueEntry(String aQEId, File aJDF, String aStatus)
	{
		TEntry e = Find(aQEId);
		if (e == null)
		{
			sLogger.warn("FinishedQueueEntry: unknown queue entry " + aQEId);
			return;
		}
		synchronized (this)
		{
			// Any status other than Completed, Error included, leaves the entry Aborted.
			e.iStatus = sCompleted.equals(aStatus) ? sCompleted : sAborted;
		}
		Changed(e);
		// A failing return is only logged, so the back end and the listeners are still told.
		try
		{
			ReturnJDF(e, aJDF, aStatus);
		}
		catch (Throwable t)
		{
			sLogger.error("Returning the JDF of queue entry " + aQEId + " failed.", t);
		}
		e.iQueue.iBackEnd.WhenFinished(aQEId, aStatus);
		JMF_IEvListener[] ls;
		synchronized (this)
		{
			// Listeners are copied under the monitor and called outside it.
			ls = iEvListeners.toArray(new JMF_IEvListener[iEvListeners.size()]);
		}
		for (int i = 0; i < ls.length; i++)
			ls[i].EventFired(e.iReq);
	}

	private void ReturnJDF(TEntry aE, File aJDF, String aStatus) throws Exception
	{
		// Only the first QueueSubmissionParams of the kept message is read; ReturnURL wins over
		// ReturnJMF.
		JDFQueueSubmissionParams qsp = aE.iReq.getMessage().getMessage().getQueueSubmissionParams(0);
		String retURL = qsp.getReturnURL();
		String retJMF = qsp.getReturnJMF();
		if (retURL != null && retURL.length() > 0)
		{
			String err = JDF_TUtl.MoveFile2URL(aJDF, retURL);
			if (err != null)
				throw new Exception(err);
		}
		else if (retJMF != null && retJMF.length() > 0)
		{
			// A ReturnJMF starting with "intern:" hands the JDF to the return handler with that
			// value; any other ReturnJMF is posted to as a URL.
			if (retJMF.startsWith("intern:"))
				iReturnJDFHandler.Publish(aJDF, retJMF);
			else
			{
				String nodeId = null;
				try
				{
					// The root node id is only needed for the Completed or Aborted list, so a JDF
					// that cannot be read still gets returned, without that list.
					nodeId = JDF_TUtl.File2JDF(aJDF).getJDFRoot().getID();
				}
				catch (Throwable t)
				{
				}
				URI published = iReturnJDFHandler.Publish(aJDF, "http");
				JDFPCommand cmd = new JDFPCommand("ReturnQueueEntry", iJMFController.getControllerID());
				JDFReturnQueueEntryParams rqp = cmd.getCommand().appendReturnQueueEntryParams();
				rqp.setQueueEntryID(aE.iReq.getQEId());
				rqp.setURL(published.toString());
				if (nodeId != null)
				{
					VString ids = new VString();
					ids.add(nodeId);
					// Both Error and Aborted put the node id into the Aborted list.
					if (sCompleted.equals(aStatus))
						rqp.setCompleted(ids);
					else
						rqp.setAborted(ids);
				}
				new JMFSender(new URL(retJMF)).post(cmd.getDoc());
			}
		}
		else
			iReturnJDFHandler.HandleUnSpecifiedReturnDest(aJDF, null);
	}

	private synchronized TEntry Find(String aQEId)
	{
		for (TEntry e : iEntries)
			if (e.iReq.getQEId().equals(aQEId))
				return e;
		return null;
	}

	private static synchronized String NewQEId()
	{
		// Uses the clock where possible but never repeats: last 1000 and clock 900 give 1001,
		// while last 1000 and clock 5000 give 5000, so the id is "QE5000".
		sLastId = Math.max(sLastId + 1, System.currentTimeMillis());
		return "QE" + sLastId;
	}

	/**
	 * The next waiting entry of the queue, now running; null when stopping.
	 */
	private synchronized TEntry NextEntry(TQueue aQ)
	{
		// Only a Waiting entry of a queue that is not held is picked; Held and Suspended entries
		// and a held queue make the thread wait.
		while (!iStopping)
		{
			TEntry next = null;
			if (!aQ.iHeld)
				for (TEntry e : iEntries)
					if (e.iQueue == aQ && sWaiting.equals(e.iStatus) && (next == null || e.iPriority > next.iPriority))
						next = e;
			if (next != null)
			{
				next.iStatus = sRunning;
				return next;
			}
			try
			{
				// Releases the monitor until a notifyAll from a submit, resume, rerun, priority
				// change or stop; then the search starts over.
				wait();
			}
			catch (InterruptedException ie)
			{
			}
		}
		return null;
	}

	/**
	 * A back end that gives no result leaves the JDF waiting: the entry is suspended until
	 * ReRunQueueEntry.
	 */
	private void RunEntry(TEntry aE)
	{
		// Stores and signals the Running status that NextEntry already set.
		Changed(aE);
		File res = null;
		// Stays Error when Process throws; the entry's own JDF is then returned, and
		// FinishedQueueEntry makes the entry Aborted.
		String status = sError;
		try
		{
			res = aE.iQueue.iBackEnd.Process(aE.iReq);
			if (res == null)
			{
				synchronized (this)
				{
					// For a rerun that came in while Process was busy, the entry goes back to
					// Waiting and is picked again.
					aE.iStatus = aE.iReRun ? sWaiting : sSuspended;
					aE.iReRun = false;
				}
				Changed(aE);
				return;
			}
			status = StatusOf(res);
		}
		catch (Throwable t)
		{
			sLogger.error("Processing queue entry " + aE.iReq.getQEId() + " failed.", t);
			res = aE.iReq.getJDFFile();
		}
		FinishedQueueEntry(aE.iReq.getQEId(), res, status);
	}

	/**
	 * Error for an error report (".err") or what is no JDF, Aborted for an aborted JDF.
	 */
	private static String StatusOf(File aResult)
	{
		// For example, a result named job.err gives Error without being parsed, and a JDF whose
		// root status is Aborted gives Aborted.
		if (aResult.getName().endsWith(".err"))
			return sError;
		try
		{
			JDFNode root = JDF_TUtl.File2JDF(aResult).getJDFRoot();
			return JDFElement.EnumNodeStatus.Aborted.equals(root.getStatus()) ? sAborted : sCompleted;
		}
		catch (Throwable t)
		{
			return sError;
		}
	}

	/**
	 * Keeps the entry and tells the QueueStatus subscribers.
	 */
	private void Changed(TEntry aE)
	{
		// Stores before signalling, so a subscriber that reacts to the signal finds the stored
		// state.
		Store(aE);
		SendQueueStatus(aE.iQueue);
	}

	private void SendQueueStatus(TQueue aQ)
	{
		try
		{
			// A failing signal is only logged and never stops the state change that caused it.
			JDFSignal s = iOutgoingSignalHandler.CreateSignal(JDFMessage.EnumType.QueueStatus);
			FillQueue(s.appendQueue(), aQ);
			iOutgoingSignalHandler.sendSignal(s);
		}
		catch (Throwable t)
		{
			sLogger.error("QueueStatus signal failed.", t);
		}
	}

	private synchronized String QueueStatus(TQueue aQ)
	{
		// Closed together with held gives "Blocked"; a Suspended entry does not count as running,
		// so such a queue reports Waiting.
		if (aQ.iClosed)
			return aQ.iHeld ? "Blocked" : "Closed";
		if (aQ.iHeld)
			return sHeld;
		for (TEntry e : iEntries)
			if (e.iQueue == aQ && sRunning.equals(e.iStatus))
				return sRunning;
		return sWaiting;
	}

	private synchronized void FillQueue(JDFQueue aQueue, TQueue aQ)
	{
		aQueue.setDeviceID(aQ.iName);
		// The status strings above must be names the library's queue status enum knows, as the
		// entry states must be for the entry status enum.
		aQueue.setQueueStatus(JDFQueue.EnumQueueStatus.getEnum(QueueStatus(aQ)));
		for (TEntry e : iEntries)
			if (e.iQueue == aQ)
				FillEntry(aQueue.appendQueueEntry(), e);
	}

	private static void FillEntry(JDFQueueEntry aQE, TEntry aE)
	{
		aQE.setQueueEntryID(aE.iReq.getQEId());
		aQE.setQueueEntryStatus(JDFAutoQueueEntry.EnumQueueEntryStatus.getEnum(aE.iStatus));
		aQE.setPriority(aE.iPriority);
		aQE.setSubmissionTime(new JDFDate(aE.iSubmitted.getTime()));
		if (aE.iJobID != null)
			aQE.setJobID(aE.iJobID);
		if (aE.iJobPartID != null)
			aQE.setJobPartID(aE.iJobPartID);
	}

	// ---------------------------------------------------------------- database

	private synchronized void Store(TEntry aE)
	{
		if (iSch == null)
			return;
		Connection con = null;
		try
		{
			con = iDB.BorrowConnection();
			// Update first, then insert when no row has that id, so an entry is written on every
			// change but added to the table only once.
			PreparedStatement ps = con.prepareStatement(iUpdStm);
			Bind(ps, aE);
			// The update binds the six columns through iIdx, so the WHERE id is parameter seven.
			ps.setString(sCols.length + 1, aE.iReq.getQEId());
			int n = ps.executeUpdate();
			ps.close();
			if (n == 0)
			{
				ps = con.prepareStatement(iInsStm);
				Bind(ps, aE);
				ps.executeUpdate();
				ps.close();
			}
			// Dirty flags are cleared only after the row was written.
			aE.iReq.ClearDirtyFlags();
		}
		catch (Throwable t)
		{
			sLogger.error("Problem storing queue entry " + aE.iReq.getQEId(), t);
			// A connection that failed is given up rather than returned; con is cleared before the
			// finally block hands it back.
			iDB.GiveUpConnection(con);
			con = null;
		}
		finally
		{
			iDB.ReturnConnection(con);
		}
	}

	private void Bind(PreparedStatement aPs, TEntry aE) throws Exception
	{
		JDF_TRFil[] rf = aE.iReq.getRFiles();
		Object[] rfiles = new Object[rf == null ? 0 : rf.length];
		for (int i = 0; i < rfiles.length; i++)
			rfiles[i] = new Object[] { rf[i].getCID(), rf[i].getFile(), rf[i].getOrigNam() };
		// Layout of the Data blob: message text, link id, related files as id, file and original
		// name triples, job id, job part id; LoadEntries reads the same positions.
		Object[] data = new Object[] { aE.iReq.getMessage().write2String(), aE.iReq.getLinkID(), rfiles, aE.iJobID, aE.iJobPartID };
		aPs.setString(iIdx[sColId], aE.iReq.getQEId());
		aPs.setString(iIdx[sColQueue], aE.iQueue.iName);
		aPs.setString(iIdx[sColStatus], aE.iStatus);
		aPs.setInt(iIdx[sColPriority], aE.iPriority);
		aPs.setTimestamp(iIdx[sColSubmitted], DB_TDB.Date2Timestamp(aE.iSubmitted));
		aPs.setBytes(iIdx[sColData], JDF_TUtl.Obj2Bytes(data, new ByteArrayOutputStream(2000)));
	}

	private synchronized void Forget(TEntry aE)
	{
		if (iSch == null)
			return;
		Connection con = null;
		try
		{
			con = iDB.BorrowConnection();
			PreparedStatement ps = con.prepareStatement(iDelStm);
			// The delete's only parameter is the id of the EntryId filter built at Start.
			ps.setString(1, aE.iReq.getQEId());
			ps.executeUpdate();
			ps.close();
		}
		catch (Throwable t)
		{
			sLogger.error("Problem deleting queue entry " + aE.iReq.getQEId(), t);
			iDB.GiveUpConnection(con);
			con = null;
		}
		finally
		{
			iDB.ReturnConnection(con);
		}
	}

	/**
	 * Entries of queues no longer configured are left in the table.
	 */
	private void LoadEntries() throws Exception
	{
		Connection con = null;
		try
		{
			con = iDB.BorrowConnection();
			// Rows come ordered by submission time, so the list, and with it NextEntry's
			// tie-breaking, keeps submission order.
			PreparedStatement ps = con.prepareStatement(iSch.MakeSQLSelect(sCols, null, sCols[sColSubmitted]));
			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				TQueue q = iQueues.get(rs.getString(sColQueue + 1));
				if (q == null)
					continue;
				Object[] data = (Object[]) JDF_TUtl.Bytes2Obj(iDB.ReadBLOB(rs, sColData + 1));
				JMF_TQReq req = new JMF_TQReq(rs.getString(sColId + 1));
				req.setMessage(new JDFPMessage(new JDFParser().parseString((String) data[0])));
				req.setLinkID((String) data[1]);
				Object[] rfiles = (Object[]) data[2];
				JDF_TRFil[] rf = new JDF_TRFil[rfiles.length];
				for (int i = 0; i < rf.length; i++)
				{
					Object[] r = (Object[]) rfiles[i];
					rf[i] = new JDF_TRFil((String) r[0], (File) r[1]);
					rf[i].setOrigNam((String) r[2]);
				}
				req.setRFiles(rf);
				req.ClearDirtyFlags();
				String status = rs.getString(sColStatus + 1);
				// An entry stored as Running was cut off by the stop, so it is loaded as Waiting
				// and runs again from the start.
				TEntry e = new TEntry(req, q, sRunning.equals(status) ? sWaiting : status, rs.getInt(sColPriority + 1),
					new Date(rs.getTimestamp(sColSubmitted + 1).getTime()));
				e.iJobID = (String) data[3];
				e.iJobPartID = (String) data[4];
				synchronized (this)
				{
					iEntries.add(e);
				}
			}
			rs.close();
			ps.close();
		}
		catch (Exception ex)
		{
			iDB.GiveUpConnection(con);
			con = null;
			// The connection is given up and the error rethrown, so Start logs it; entries read
			// before the failure stay in the list.
			throw ex;
		}
		finally
		{
			iDB.ReturnConnection(con);
		}
	}

	// ---------------------------------------------------------------- JMF

	public JMF_IMessageHandler GetHandler(JDFPMessage aMessage)
	{
		// Each message gets a handler of its own; the message argument is not used here.
		return new THandler();
	}

	private final class THandler extends JMF_IMessageHandler
	{
		public JDFPResponse handle() throws JDF_ENotSupportedException
		{
			String type = getMessage().getType();
			JDFResponse resp = getResponse().getResponse();
			if (sKnownMessages.equals(type))
			{
				resp.setReturnCode(0);
				// Answers from the two fixed lists; no queue is looked at.
				AddKnownMessages(sCommands, sQueries);
			}
			else
				resp.setReturnCode(HandleQueueMessage(type, getMessage().getMessage(), resp));
			return getResponse();
		}

		private int HandleQueueMessage(String aType, JDFMessage aMsg, JDFResponse aResp)
		{
			TEntry e = null;
			TQueue q = null;
			// The entry of SetQueueEntryPriority is found through QueueEntryPriParams, that of
			// every other entry message except SubmitQueueEntry through QueueEntryDef, and queue
			// messages and submissions are routed by queue name.
			if ("SetQueueEntryPriority".equals(aType))
			{
				JDFQueueEntryPriParams pp = aMsg.getQueueEntryPriParams(0);
				if (pp == null)
					return 7;
				e = Find(pp.getQueueEntryID());
			}
			else if (aType.endsWith("QueueEntry") && !"SubmitQueueEntry".equals(aType))
			{
				JDFQueueEntryDef def = aMsg.getQueueEntryDef(0);
				if (def == null)
					return 7;
				e = Find(def.getQueueEntryID());
			}
			else
			{
				// A QueueFilter's Device names the queue even when the message was sent to another
				// device.
				String filtered = FilterQueue(aMsg);
				JDF_TDevice r = getRecipient();
				q = iQueues.get(QueueName(aMsg, filtered, r));
				// For example, a QueueStatus with no filter sent to the controller's own device
				// lists every queue with return code 0.
				if (q == null && "QueueStatus".equals(aType)
						&& (filtered.length() == 0 || r != null && r.getQueue() == null && filtered.equals(r.getDeviceID())))
				{
					// no queue named, or the recipient device that is no queue (e.g. the controller's own): all queues
					for (TQueue each : iQueues.values())
						FillQueue(aResp.appendQueue(), each);
					return 0;
				}
				if (q == null)
					return 8;
			}
			// For entry messages the queue is the entry's; an unknown entry id gives 105.
			if (q == null)
			{
				if (e == null)
					return 105;
				q = e.iQueue;
			}
			// The http parameter map is present only for a message that came over http, so a queue
			// set to JMF false is reachable from within the server only.
			if (!q.iJMF && GetContextObj(JMF_TReq.sHttpParameterMap) != null)
				return 8;
			if (e == null)
				return HandleForQueue(aType, aMsg, aResp, q);
			// The queue is added to the answer only when the entry message succeeded.
			int rc = HandleForEntry(aType, aMsg, e);
			if (rc == 0)
				FillQueue(aResp.appendQueue(), q);
			return rc;
		}

		/**
		 * The queue named by the QueueFilter's Device (aFiltered), else by the recipient device aR; a JMF that names
		 * no device (QM_TFW -submit) reaches the controller's first device, which stands for its only queue.
		 */
		private String QueueName(JDFMessage aMsg, String aFiltered, JDF_TDevice aR)
		{
			// The filter wins; next comes the recipient's queue name, or else its device id.
			if (aFiltered.length() > 0)
				return aFiltered;
			if (aR == null)
				return null;
			// For example, with a single queue "Q1" and a JMF root without DeviceID sent to a
			// device that has no queue, the message goes to "Q1".
			if (aR.getQueue() == null && aMsg.getJMFRoot().getDeviceID().length() == 0 && iQueues.size() == 1)
				return iQueues.keySet().iterator().next();
			return aR.getQueue() != null ? aR.getQueue() : aR.getDeviceID();
		}

		/** The DeviceID of the QueueFilter's Device, else "". */
		private String FilterQueue(JDFMessage aMsg)
		{
			JDFQueueFilter qf = aMsg.getQueueFilter(0);
			JDFDevice dev = qf == null ? null : qf.getDevice(0);
			return dev == null ? "" : dev.getDeviceID();
		}

		private int HandleForQueue(String aType, JDFMessage aMsg, JDFResponse aResp, TQueue aQ)
		{
			// A submission is refused with 7 when the params are missing and with 112 when the
			// queue is closed; a held queue still takes it.
			if ("SubmitQueueEntry".equals(aType))
				return Submit(aMsg, aResp, aQ);
			if ("FlushQueue".equals(aType))
				Flush(aQ);
			else if (!"QueueStatus".equals(aType))
			{
				// Flags change under the controller's monitor, and notifyAll wakes the queue
				// threads; a ResumeQueue thus lets a held queue pick work again.
				synchronized (JMF_TQueueController.this)
				{
					if ("HoldQueue".equals(aType))
						aQ.iHeld = true;
					else if ("ResumeQueue".equals(aType))
						aQ.iHeld = false;
					else if ("CloseQueue".equals(aType))
						aQ.iClosed = true;
					else if ("OpenQueue".equals(aType))
						aQ.iClosed = false;
					else
						return 5;
					JMF_TQueueController.this.notifyAll();
				}
				// A QueueStatus changes nothing and only fills the answer.
				SendQueueStatus(aQ);
			}
			FillQueue(aResp.appendQueue(), aQ);
			return 0;
		}

		/**
		 * The JDF is taken over by the queue's back end (PreProcess) before the entry is accepted;
		 * a JDF it cannot get gives 120.
		 */
		private int Submit(JDFMessage aMsg, JDFResponse aResp, TQueue aQ)
		{
			JDFQueueSubmissionParams qsp = aMsg.getQueueSubmissionParams(0);
			if (qsp == null)
				return 7;
			if (aQ.iClosed)
				return 112;
			// Each submission gets a new id, even when the same JDF is sent twice.
			JMF_TQReq req = new JMF_TQReq(NewQEId());
			JDFDoc doc = new JDFDoc("JMF");
			// The kept message is a copy placed in a new JMF document, and that copy is what Store
			// writes.
			JDFMessage copy = (JDFMessage) doc.getJMFRoot().copyElement(aMsg, null);
			req.setMessage(JDFPMessage.wrapMessage(copy));
			req.setRFiles(getRelatedFiles());
			// With Hold set the entry starts Held and waits for ResumeQueueEntry.
			TEntry e = new TEntry(req, aQ, qsp.getHold() ? sHeld : sWaiting, qsp.getPriority(), new Date());
			try
			{
				// The back end takes over the JDF before the entry exists, so a JDF it cannot get
				// leaves no entry behind.
				File jdf = aQ.iBackEnd.PreProcess(req, false);
				JDFNode root = JDF_TUtl.File2JDF(jdf).getJDFRoot();
				e.iJobID = root.getJobID(true);
				e.iJobPartID = root.getJobPartID(false);
			}
			catch (Throwable t)
			{
				sLogger.error("SubmitQueueEntry: no JDF at " + qsp.getURL(), t);
				return 120;
			}
			synchronized (JMF_TQueueController.this)
			{
				iEntries.add(e);
				// Wakes the queue's thread so it can pick the new entry at once.
				JMF_TQueueController.this.notifyAll();
			}
			Changed(e);
			FillEntry(aResp.appendQueueEntry(), e);
			return 0;
		}

		/**
		 * Removes the entries that are not running.
		 */
		private void Flush(TQueue aQ)
		{
			// Entries are taken out under the monitor; their rows and files are removed outside
			// it.
			List<TEntry> flushed = new ArrayList<TEntry>();
			synchronized (JMF_TQueueController.this)
			{
				for (Iterator<TEntry> it = iEntries.iterator(); it.hasNext();)
				{
					TEntry e = it.next();
					// Waiting, Held, Completed and Aborted entries are flushed; Running and
					// Suspended ones stay with their back end.
					if (e.iQueue == aQ && !sRunning.equals(e.iStatus) && !sSuspended.equals(e.iStatus))
					{
						it.remove();
						flushed.add(e);
					}
				}
			}
			// Removed deletes the files only of flushed Waiting or Held entries.
			for (TEntry e : flushed)
				Removed(e);
			SendQueueStatus(aQ);
		}

		/**
		 * Checks and changes the state under the monitor; the slower work of returning the JDF or
		 * asking the back end follows outside it.
		 */
		private int HandleForEntry(String aType, JDFMessage aMsg, TEntry aE)
		{
			int rc = 0;
			boolean abort = false;
			synchronized (JMF_TQueueController.this)
			{
				String st = aE.iStatus;
				boolean ended = sCompleted.equals(st) || sAborted.equals(st);
				boolean busy = sRunning.equals(st) || sSuspended.equals(st);
				// For example, HoldQueueEntry gives 113 on a Held entry, 114 on a Completed or
				// Aborted one and 106 on a Running or Suspended one, so only a Waiting entry gets
				// held. AbortQueueEntry gives 106 only on a Running one, so a Suspended entry
				// reaches the back end's Cancel.
				if ("HoldQueueEntry".equals(aType))
					rc = sHeld.equals(st) ? 113 : ended ? 114 : busy ? 106 : 0;
				else if ("ResumeQueueEntry".equals(aType))
					rc = sWaiting.equals(st) ? 113 : ended ? 114 : busy ? 106 : 0;
				else if ("RemoveQueueEntry".equals(aType))
					rc = busy ? 106 : 0;
				else if ("AbortQueueEntry".equals(aType) || "SetQueueEntryPriority".equals(aType))
					rc = ended ? 114 : sRunning.equals(st) && "AbortQueueEntry".equals(aType) ? 106 : 0;
				else
					rc = 5;
				if (rc != 0)
					return rc;
				if ("HoldQueueEntry".equals(aType))
					aE.iStatus = sHeld;
				else if ("ResumeQueueEntry".equals(aType))
					aE.iStatus = sWaiting;
				else if ("RemoveQueueEntry".equals(aType))
					iEntries.remove(aE);
				else if ("SetQueueEntryPriority".equals(aType))
					aE.iPriority = aMsg.getQueueEntryPriParams(0).getPriority();
				else if (!busy)
				{
					aE.iStatus = sAborted;
					abort = true;
				}
				// Wakes the queue threads after a resume or priority change, so NextEntry sees the
				// new state.
				JMF_TQueueController.this.notifyAll();
			}
			// A Waiting or Held entry being aborted is finished with its own JDF; a Suspended one
			// is aborted by the back end, whose false gives 106; a hold, resume or priority change
			// is only stored and signalled.
			if ("RemoveQueueEntry".equals(aType))
			{
				Removed(aE);
				SendQueueStatus(aE.iQueue);
			}
			else if (abort)
				FinishedQueueEntry(aE.iReq.getQEId(), aE.iReq.getJDFFile(), sAborted);
			else if ("AbortQueueEntry".equals(aType))
				rc = aE.iQueue.iBackEnd.Cancel(aE.iReq.getQEId()) ? 0 : 106;
			else
				Changed(aE);
			return rc;
		}
	}

	/**
	 * A removed entry is forgotten; the files of one that did not run are deleted.
	 */
	private void Removed(TEntry aE)
	{
		// The row is deleted in every case, but the files are deleted only when the entry had not
		// run yet.
		Forget(aE);
		JDF_TRFil[] rf = aE.iReq.getRFiles();
		// A Completed or Aborted entry keeps its files, since its JDF has already gone to its
		// return destination.
		if ((sWaiting.equals(aE.iStatus) || sHeld.equals(aE.iStatus)) && rf != null)
			for (int i = 0; i < rf.length; i++)
				JDF_TUtl.DeleteFile(rf[i].getFile());
	}

	// ---------------------------------------------------------------- types

	private final class TQueue extends Thread
	{
		private final String iName;
		private final String iBackEndName;
		private final JMF_IQueueBackEnd iBackEnd;
		/**
		 * Held keeps NextEntry from picking; Closed makes Submit refuse with 112; both are changed
		 * under the controller's monitor.
		 */
		private boolean iHeld = false;
		private boolean iClosed = false;
		/**
		 * When false, JMF over http addressed to this queue is refused with 8.
		 */
		private boolean iJMF = true;

		private TQueue(String aName, String aBackEndName, JMF_IQueueBackEnd aBackEnd)
		{
			super("Queue " + aName);
			iName = aName;
			iBackEndName = aBackEndName;
			iBackEnd = aBackEnd;
		}

		public void run()
		{
			TEntry e;
			// Runs one entry at a time until NextEntry returns null on stop, so the entries of one
			// queue never run side by side.
			while ((e = NextEntry(this)) != null)
				RunEntry(e);
		}
	}

	/**
	 * One queue entry; its state and priority change only under the controller's monitor.
	 */
	private static final class TEntry
	{
		private final JMF_TQReq iReq;
		private final TQueue iQueue;
		private final Date iSubmitted;
		private String iStatus;
		private int iPriority;
		private String iJobID;
		private String iJobPartID;
		/**
		 * Set by ReRunQueueEntry while the entry runs; read and cleared by RunEntry when the back
		 * end gives no result.
		 */
		private boolean iReRun = false;

		private TEntry(JMF_TQReq aReq, TQueue aQueue, String aStatus, int aPriority, Date aSubmitted)
		{
			iReq = aReq;
			iQueue = aQueue;
			iStatus = aStatus;
			iPriority = aPriority;
			iSubmitted = aSubmitted;
		}
	}
}
