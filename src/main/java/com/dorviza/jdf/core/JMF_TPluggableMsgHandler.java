/*
 * Handlers passed to Submit wait in a queue until the single daemon thread started by Start takes
 * them out. For each one, Forward asks every registered listener factory for a fresh handler for
 * the same message, copies the related files, the context object and the outgoing signal handler
 * onto it, and calls handle. Stop clears the submit flag and stops the queue. run then pulls any
 * entries still queued before it clears iThread and wakes WaitUntilDone. Listeners are keyed by
 * name, so a second listener added under the same name replaces the first.
 */
package com.dorviza.jdf.core;

import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;
import com.dorviza.jdf.wrapper.JDFPMessage;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Queues message handlers and forwards each of them, on its own thread,
 * to all registered listener factories.
 */

 abstract class JMF_TPluggableMsgHandler implements  Runnable, JMF_IMessageHandlerFactory
{
	protected static Logger sLogger = Logger.getLogger(JMF_TPluggableMsgHandler.class);
	
	/**
	 * Message type that subclasses answer with the list of commands they support.
	 */
	protected static final String sKnownMessages = "KnownMessages";
	
	private String iName;
	private Thread iThread;
	private SimpleQueue iQueue;
	private Hashtable iListeners;
	/**
	 * Submit accepts handlers only between Start and Stop; outside that window they are dropped
	 * without notice.
	 */
	private boolean iContinue = false;
	private JMF_TOutgoingSignalHandler iOutgoingSignalHandler;

	JMF_TPluggableMsgHandler(String aName)
	{
	  super();
	  iName = aName;
	  iListeners = new Hashtable(4);
	  iQueue = new SimpleQueue(100, 20);
	}

	void SetOutgoingSignalHandler(JMF_TOutgoingSignalHandler aOutgoingSignalHandler)
	{ iOutgoingSignalHandler = aOutgoingSignalHandler; }

 @Override
 public abstract JMF_IMessageHandler GetHandler(JDFPMessage message);

	protected void Submit(JMF_IMessageHandler aHandler)
	{
		if (iContinue)
		  { iQueue.AddQueueEntry(new SimpleQueueEntry(aHandler)); }
	}

	void AddListener(String aName, JMF_IMessageHandlerFactory aListener)
	{
		iListeners.put(aName, aListener);
	}

	void Start()
	  {
		// A call made while a worker thread exists does nothing; once run has cleared iThread,
		// Start creates a new thread.
		if (iThread == null)
		{
		 iContinue = true;
		 iThread = new Thread(this, iName);
		 // As a daemon, the worker does not keep the JVM alive.
		 iThread.setDaemon(true);
		 iThread.start();
		}
	  }

	synchronized void Stop()
		{
		 iContinue = false;
		 iQueue.StopWorking();
		 notifyAll();
		}

	synchronized void WaitUntilDone(long aTimeoutInMilis)
	{
		// With a positive timeout this returns after a single wait even if the thread is still
		// running; with zero it waits until run clears iThread.
		while (iThread != null) {
			try {
				wait(aTimeoutInMilis);
				if (aTimeoutInMilis > 0) {
					break;
				}
			} catch (Throwable ignore) {
			}
		}
	}

	@Override
	public void run()
	  {
		boolean keepgoing = true;
		// PullFromQueue returns false only when the queue reports it is no longer active.
		while (keepgoing && iQueue.IsActive() )
		  { keepgoing = PullFromQueue(); }
		// Entries left behind after a stop are still delivered, because the queue is switched back
		// on so they can be pulled.
		if (!iQueue.IsEmpty())
		  {
		   iQueue.StartWorking();
		   while (!iQueue.IsEmpty())
			 { PullFromQueue(); }
		  }
		// Clearing iThread under the monitor and notifying wakes WaitUntilDone and lets Start
		// create a new thread.
		synchronized(this)
		  {
		   iThread = null;
		   notifyAll();
		  }
	  }

	/**
	 * A null head entry is skipped; a handler failure is logged and pulling goes on.
	 */
	private boolean PullFromQueue()
	  {
		boolean retval = true;
		try
		  { 
		   SimpleQueueEntry qentry = iQueue.GetHeadEntry();
		   if (qentry != null)
			 { Forward((JMF_IMessageHandler)qentry.GetTaskDescription()); }
		  }
		catch (SimpleQueueNotActiveException ignore)
		  { retval = false; }
		catch (Throwable e)
		  { sLogger.error(this, e); }
		return retval;
	  }

	private void Forward(JMF_IMessageHandler aHandler)
	  {
		// Each listener gets its own handler, and an exception from one is logged without stopping
		// the rest; Hashtable iteration order is unspecified.
		for (Map.Entry entry : (Set<Map.Entry>)iListeners.entrySet())
		  {
		   JMF_IMessageHandlerFactory factory = (JMF_IMessageHandlerFactory)entry.getValue();
		   try
		    {
			 JMF_IMessageHandler h = factory.GetHandler(aHandler.getMessage()); 
			 h.setRelatedFiles(aHandler.getRelatedFiles());
			 h.setContextObj(aHandler.getContextObj());
			 h.SetOutgoingSignalHandler(iOutgoingSignalHandler);
			 h.handle();
			}
		   catch (Throwable thr)
			{ sLogger.error(this, thr); }
		  }
	  }
}
