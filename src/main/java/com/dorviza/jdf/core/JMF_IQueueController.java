/*
 * Declares the contract for a component that manages queue entries, looking them up by queue entry
 * ID or by link string and reporting when they finish, rerun or change. It holds its collaborators
 * through paired getters and setters: the misc factory, signal handlers, JMF controller, folder
 * watcher, directories and database. It also adds queues and back ends from DOM configuration
 * elements, and it can be started and waited on with a timeout.
 */
package com.dorviza.jdf.core;

import com.ralletor.bg.core.server.gen.db.DB_TDB;

import java.io.File;
import java.util.Set;

import org.w3c.dom.Element;

public interface JMF_IQueueController {
	/**
	 * Shared status string constants; fields of an interface are implicitly public, static and
	 * final.
	 */
	public static final String sCompleted = "Completed";
	public static final String sAborted = "Aborted";
	public static final String sError = "Error";

	public abstract void FinishedQueueEntry(String QueueEntryID, File jdfreturn, String RetStatus);

	public abstract void ReRunQueueEntry(String QueueEntryID, Object ControlObject);

	public abstract void UpdatedQueueEntry(JMF_TQReq QReq);

	public abstract JMF_TQReq GetQueueEntry(String QueueEntryID);

	/**
	 * Finds an entry by a link string instead of by its queue entry ID.
	 */
	public abstract JMF_TQReq GetQueueEntryViaLink(String LinkString);

	public abstract JDF_TMiscFactory GetMiscFactory();

	public abstract void SetMiscFactory(JDF_TMiscFactory pRF);

	public abstract void SetOutgoingSignalHandler(JMF_TOutgoingSignalHandler outgoingSignalHandler);

	public abstract JMF_TOutgoingSignalHandler GetOutgoingSignalHandler();

	public abstract void SetJMFController(JMF_IController Controller);

	public abstract JMF_IController GetJMFController();

	public abstract JDF_TFolderWatcher GetFolderWatcher();

	public abstract void SetFolderWatcher(JDF_TFolderWatcher fw);

	public abstract File GetTempDir();

	public abstract void SetTempDir(File dir);

	/**
	 * Unlike its setter, the getter takes an application name, so the directory it returns may
	 * depend on that name.
	 */
	public abstract File GetCentralDir(String app);

	public abstract void SetCentralDir(File centralDir);

	public abstract void SetReturnJDFHandler(JMF_IReturnJDFHandler ReturnJDFHandler);

	public abstract void setDeviceManagerFactory(DeviceManagerFactory df);

	/**
	 * Reports its outcome through the boolean result and may also throw, so callers must handle
	 * both.
	 */
	public abstract boolean AddQueue(String drivername, String queueName, Element driverconfig) throws Exception;

	/**
	 * The value is typed Object, so the caller has to pass whatever type the implementation
	 * expects for the given element name.
	 */
	public abstract boolean SetQueueProperty(String DriverId, String sElement, Object oValue);

	public abstract boolean AddBackEndFactory(Element BackEndConfig);

	public abstract void AddJMFEvListener(JMF_IEvListener EvListener);

	public abstract void Start();

	public abstract boolean WaitUntilStopped(long howLongToWaitMilisecond);

	public abstract String GetInfo();

	public abstract void SetDB(DB_TDB db);

	public abstract void ClearDB();

	/**
	 * Returns a Set, so each queue name appears only once.
	 */
	public abstract Set<String> ListQueueNames();

}
