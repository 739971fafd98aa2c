/*
 * Filters event-broker notifications down to "Finished" operations that match one key/value pair,
 * queues them, and passes each one to the subclass's DoIt on a single daemon worker thread.
 * HandleEvent runs on the caller's thread and only enqueues. run drains the queue until it stops.
 * stop ends the queue, which ends run, and waitUntilDone blocks until run clears the thread
 * reference and notifies.
 */
package com.dorviza.jdf.core;

import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;

import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * class that handles finishedtask events (notifications).
 */
public abstract class JDF_TFinishedTasksBaseHandler extends JDF_IMessageListener implements Runnable,EB_IHandler
{
	protected static Logger sLogger=Logger.getLogger(JDF_TFinishedTasksBaseHandler.class);
	
	protected static final String sTM="TaskManager";

	private final static String sOpFinished="Finished";

	private String   iName;
    private String   iKey;
    private Object   iVal;
    private Thread   iThread;

    private SimpleQueue   iTFEvQueue;

	protected JDF_TFinishedTasksBaseHandler(String nam,String key,Object val)
	{
		iName=nam;
        iKey=key;
        iVal=val;
        iTFEvQueue=new SimpleQueue(100,20);
	}
	
    
    /**
     * DeclareInterestFor.
     */
    public void DeclareInterestFor()
	{
        Hashtable[] filters=new Hashtable[1];
        filters[0]=new Hashtable(4);
        // The filter asks the broker for only these events, and HandleEvent checks the same two
        // entries again before queueing.
        filters[0].put(iKey,iVal);
        filters[0].put("Operation",sOpFinished);
        super.DeclareInterestFor(filters,this);
	}
    
    /* (non-Javadoc)
     * @see com.ralletor.bg.core.server.eventbroker.EB_IHandler#HandleEvent(java.util.Hashtable)
     */
    public void HandleEvent(Hashtable ev)
    {
        // iVal must be non-null, or this throws; an event lacking the key yields null and simply
        // fails the match.
        if(iVal.equals(ev.get(iKey)))
        {
            String op=(String)ev.get("Operation");
            if(sOpFinished.equals(op))
            {
                SubmitTaskFinishedEv(ev);
            }
        }
    }


    private void SubmitTaskFinishedEv(Hashtable ev)
    {
        iTFEvQueue.AddQueueEntry(new SimpleQueueEntry(ev));
    }


    /**
     * addSubscription.
     * @param subscr
     * @param fc
     */
    public void addSubscription(Object subscr,JDF_TFileContext fc)
    {
    }

    public void start()
    {
        // A call while the worker is still alive does nothing.
        if(iThread==null)
        {
            iThread=new Thread(this,iName);
            // As a daemon, the worker does not keep the JVM running at exit.
            iThread.setDaemon(true);
            iThread.start();
        }
    }


    public void stop()
    {
        iTFEvQueue.StopWorking();
    }


    public synchronized void waitUntilDone()
    {
        // The loop repeats after early wakeups and returns at once if the worker never started or
        // has already finished.
        while(iThread!=null)
        {
            try
            {
                wait();
            } catch (Throwable t) {} // ignore 
        }
    }


    public void run()
    {
        boolean cont=true;
        while(cont && iTFEvQueue.IsActive())
        {
            try
            {
                Object obj=null;
                SimpleQueueEntry queEntry=iTFEvQueue.GetHeadEntry();
                if(queEntry!=null)
                {
                    obj=queEntry.GetTaskDescription();
                    DoIt((Hashtable)obj);
                }
                obj=null;
            } catch (SimpleQueueNotActiveException e)
            {
                // Only the queue shutting down ends the loop; other failures from DoIt are logged
                // and the next entry is processed.
                cont=false;
            } catch (Throwable t) 
            {
                sLogger.error("",t);
            }
        }
        // Clearing the reference under this monitor pairs with the wait in waitUntilDone.
        synchronized(this)
        {
            iThread=null;
            notifyAll();
        }
    }
    
    protected abstract void DoIt(Hashtable ev);
    
}
