package com.dorviza.jdf.core;

import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Logger;

/** Simple service that notifies listeners of events.  A single thread
 *  is used  to run this worker. Processed-file events are forwarded to
 *  the listeners by that thread, not by the thread that generates them.
 *
 */
class JDF_TMiscEventBus implements Runnable
{
    private static Logger sLogger = Logger.getLogger(JDF_TMiscEventBus.class);

/*-----------------------------------------------------------------------------*\
 *  Static definitions
 *
\*-----------------------------------------------------------------------------*/
	// Op types.
    private static final String sTypFP = "FPev";

/*-----------------------------------------------------------------------------*\
 *  Member data
 *
\*-----------------------------------------------------------------------------*/
	private String iName;
	
    // Thread servicing this worker.
    private Thread iThread;

    // Collection holding all listeners. These should be capable of
    // handling the forwarded messages.
    private ArrayList iListeners;

    // Incoming messages for this event bus.
    private SimpleQueue iQueue;

/*-----------------------------------------------------------------------------*\
 *  Methods
 *
\*-----------------------------------------------------------------------------*/
    /**  CTOR, must be not be public.
     */
    JDF_TMiscEventBus(String name)
    {
		iName=name;
        iListeners = new ArrayList(10);

        // Message queue is initially empty.
        iQueue = new SimpleQueue(100,20);
    }

    /** Main method used to submit messages.
     */
    void Submit(Hashtable lMessage)
    {
        // Entries wait in the queue until the worker thread started by Start takes them.
        iQueue.AddQueueEntry(new SimpleQueueEntry(lMessage));
    }

    void AddListener(Object theListener)
    {
        // The same listener may be added twice and is then notified twice; RemoveListener drops
        // one occurrence.
        iListeners.add(theListener);
    }

    /** Remove the listener from the list.
     */
    void RemoveListener(Object theListener)
    {
		iListeners.remove(theListener);
    }

    /** Queues a notification that a file has been processed, either
     *  asynchronously or completely.
     */
    void FireEventProcessedFile(File theFile, boolean pfASync, ArrayList theBstIds)
    {
        // Message layout read by processed-file listeners: Op, Fil, Typ (PFASync or PFDone) and
        // BSTIDS only when ids were given.
        Hashtable x = new Hashtable(2);
        x.put("Op", sTypFP);
		x.put("Fil", theFile);
		x.put("Typ", pfASync?"PFASync":"PFDone");
		if(theBstIds!=null) x.put("BSTIDS", theBstIds);
        Submit(x);
    }

	/** Fired by a JDFProcessor. Passes the async messages to handle
      * to the message listener factories.
     */
    void FireEventASyncMsgToHandle(ArrayList theHandles, JDFProcessor.TRun theRun)
	{
		File lFile = theRun.GetJDFFile();
		Object lListener;
		// These listeners are called on the caller's thread, not on the worker thread, unlike
		// processed-file events.
		Iterator lIter = iListeners.iterator();
		while (lIter.hasNext()) {
			lListener = lIter.next();
			if (lListener instanceof JDF_TMessageListenerFactory)
				((JDF_TMessageListenerFactory)lListener).HandleAsyncMsg(theHandles, lFile);
		}
	}

    /** Fired by a JDFProcessor. Subscriptions for this JDF Job are
     *  not used any more in the process and thus can be removed.
     */
    void FireEventSubscriptionToRemove(JDFProcessor.TRun theRun)
	{
		File lFile = theRun.GetJDFFile();
		Object lListener;
		Iterator lIter = iListeners.iterator();
		while (lIter.hasNext()) {
			lListener = lIter.next();
			if (lListener instanceof JDF_TMessageListenerFactory)
				((JDF_TMessageListenerFactory)lListener).removeSubscriptions(lFile);
		}
	}

////////////////////////////////////////////////////////////////////////////////////////
//
// Misc
//
////////////////////////////////////////////////////////////////////////////////////////

    /** Called by whoever is setting up all workers. This will launch
     *  the internal worker thread.
     */
    void Start()
    {
        // Calling Start again while the worker runs does nothing, so at most one worker thread
        // exists.
        if (iThread == null) {
            // New worker thread.
            iThread = new Thread(this, iName);
            // As a daemon the worker does not keep the JVM alive; Stop and WaitUntilDone are
            // needed if queued events must be delivered.
            iThread.setDaemon(true);
            iThread.start();
        }
    }

    /** Asks the worker thread to stop working. It will still be able
     *  to forward the remaining messages, exit only when the queue is
     *  empty.
     */
    synchronized void Stop()
    {
        // Ask the worker thread to stop processing the queue.
        iQueue.StopWorking();

        // Wake up anyone waiting on this object.
        notifyAll();
    }

    /** Wait until the internal thread is done with all work.
     */
    synchronized void WaitUntilDone()
    {
        // Returns only after run() has cleared iThread, so it waits forever if Start was never
        // called or the thread never ends.
        while (iThread != null) {
            try {
                // The timeout only bounds each wait; the loop re-checks iThread, so an early or
                // missed notify cannot end the wait too soon.
                this.wait(10000); // 10s just for wake up feature.
            }
            catch (Throwable x)
            {
            }
        }
    }

////////////////////////////////////////////////////////////////////////////////////////
//
// Thread operation.
//
////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void run()
    {
        boolean lWorkToDo = true;

        // Run as a thread until terminated
        while (lWorkToDo && iQueue.IsActive()) {
            // Pulling stops once the queue reports inactive or a pull returns false, which happens
            // only when GetHeadEntry throws SimpleQueueNotActiveException after Stop.
            lWorkToDo = PullFromQueue();
        }

        // Time to shut down has been indicated. May not be done
        // unless queue is empty.
        if (!iQueue.IsEmpty()) {
            // There is still work to do, just run the queue out
            iQueue.StartWorking();

            // Drain phase: the queue is reactivated so GetHeadEntry keeps returning the entries
            // submitted before Stop; the loop ends only when the queue is empty.
            while (!iQueue.IsEmpty()) {
                PullFromQueue();
            }
        }

        // This thread is stopping.
        synchronized (this) {
            // Clearing iThread under the monitor and notifying releases WaitUntilDone; Start could
            // then create a new thread.
            iThread = null;
            notifyAll();
        }
    }

    private boolean PullFromQueue()
    {
        // Any failure other than the queue being inactive keeps the worker running; the entry
        // involved is logged and not retried.
        boolean lRes=true;
        try {
            SimpleQueueEntry lEntry = iQueue.GetHeadEntry(); // block until entry is there
            // A null entry is skipped and counts as work done.
            if (lEntry != null)
                Forward((Hashtable) lEntry.GetTaskDescription());
        }
        catch (SimpleQueueNotActiveException x) {
            // This is OK: Work stopped already.
			lRes=false;
        }
        catch (Throwable x) {
            // This should never be reached; log anyway
            sLogger.error(this, x);
        }
		return lRes;
	}

    /** Called by the worker thread. Forwards processed-file messages to
     *  all processed-file listeners.
     */
    private void Forward(Hashtable theMessage)
    {
        String lOp = (String) theMessage.get("Op");
        
		Object lListener;
		// iListeners is not synchronized, so adding or removing listeners while the worker
		// iterates may throw ConcurrentModificationException, which PullFromQueue logs.
		Iterator lIter = iListeners.iterator();

		// Only "FPev" messages are delivered; any other or missing Op is dropped without notice.
		if (sTypFP.equals(lOp)) {
			while (lIter.hasNext()) {
				lListener = lIter.next();
				if (lListener instanceof JDF_IProcessedFileListener)
					((JDF_IProcessedFileListener) lListener).FileProcessed(theMessage);
			}
		}
    }
	

/*-----------------------------------------------------------------------------*\
 *  Debugging methods.
 *
\*-----------------------------------------------------------------------------*/
    synchronized void ListDebugInfo(PrintWriter thePw)
    {
		thePw.println("JDF_TMiscEventBus:");
		thePw.println("=========");
    }
}
