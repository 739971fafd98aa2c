/*
 * Schedules delayed trigger actions for JDF file contexts on one daemon thread. addSubscription
 * queues an entry whose interval is raised to at least one minute. run repeatedly calls Recall,
 * which fires and removes each due entry through DoTriggerAction and returns the shortest
 * remaining delay, at most one hour, then waits on the handler's monitor for that long. FollowUp
 * and stop cut the wait short with notifyAll, and all list access holds the handler's lock.
 */
package com.dorviza.jdf.core;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class JDF_TPollHandler extends JDF_IMessageListener implements Runnable {

	private static Logger sLogger   = Logger.getLogger(JDF_TPollHandler.class);

	
	private String	iName;
	private Thread	iThread;

	/**
	 * Pending entries; Recall removes each one before firing it, so an entry fires only once.
	 */
	private ArrayList iListToPoll;

	private long iMinPollInterval;
	private long iDefaultSleepTime;
	
	/**
	 * Absolute time the poll thread plans to wake; it starts at Long.MAX_VALUE, so any entry added
	 * before the first run counts as earlier.
	 */
	private long iWakeUpTime;
	private boolean iContinue;

	
	public JDF_TPollHandler() {
		this.iName = "PollHandler";
		this.iMinPollInterval = 1 * 60 * 1000L;
		this.iDefaultSleepTime = 60 * 60 * 1000L;
		this.iWakeUpTime = Long.MAX_VALUE;
		this.iContinue = false;
		iListToPoll = new ArrayList(200);
	}

	

	

	public void addSubscription(Object subscr, JDF_TFileContext fc) {
		long pollInterval = 1 * 60 * 1000L;
		FollowUp(fc, pollInterval);
		
	}


	
	private synchronized void FollowUp(JDF_TFileContext fc, long pollInterval) {
	
		// For example, a 30000 ms request is raised to 60000.
		if (pollInterval < this.iMinPollInterval) {
			pollInterval = this.iMinPollInterval;
		}
	
		long now = System.currentTimeMillis();
		TPollInfo pi = new TPollInfo(fc, pollInterval, now);
		this.iListToPoll.add(pi);

		sLogger.debug("FollowUp for " + pi.iAcData);
		
		// wake the poll thread if this entry is due before the next planned run
		if (now + pollInterval < this.iWakeUpTime) {
			this.notifyAll();	
		}
	}
	
	


	public void start() {
		// Only the first call creates the thread; as a daemon it does not keep the JVM alive.
		if (this.iThread == null) {
			this.iContinue = true;
			this.iThread = new Thread(this, this.iName);
			this.iThread.setDaemon(true);
			this.iThread.start();
		}
	}
	
	
	public synchronized void stop() {
		this.iContinue = false;
		this.notifyAll();
	}

	
	public synchronized void waitUntilDone() {
		// Returns once run clears iThread after stop; if start was never called, it returns at
		// once.
		while (this.iThread != null) {
			try {
				this.wait(10000L);
			} catch (Throwable t) {
			}
		}
	}
	

	public void run() {
		long now;
			
		while (this.iContinue) {
			try {
				now = System.currentTimeMillis();
				synchronized (this) {
					// Recall returns only positive values, so wait never gets 0, which would mean
					// waiting with no timeout; for example, a nearest entry due in 20000 ms gives
					// wait(20000).
					this.iWakeUpTime = now + Recall(now);
					try {
						this.wait(this.iWakeUpTime - now);
					} catch (Throwable t) {
					}
				}
	                
			}
			catch (Throwable t) {
	            sLogger.error(this, t);
			}
		}

		// Clearing the reference under the lock and notifying releases waitUntilDone.
		synchronized (this) {
			this.iThread = null;
			this.notifyAll();
		}

	}

	synchronized long Recall(long now) {
		long timeToSleep = this.iDefaultSleepTime;



		Iterator it = this.iListToPoll.iterator();
		while (it.hasNext()) {

			TPollInfo p = (TPollInfo) it.next();

			long sleepTime = p.CheckPoll(now);
			// For example, a 60000 ms interval last polled 61000 ms ago yields -1000, so the entry
			// is removed and triggered with "POLLING" while the lock is held.
			if (sleepTime <= 0) {					
				it.remove();
				DoTriggerAction(null, p.iAc, p.iAcData, "POLLING", true);				
			}
			else if (sleepTime < timeToSleep) {
				timeToSleep = sleepTime;
			}
		}
		return timeToSleep;
	}



	synchronized void ListDebugInfo(PrintWriter out) {
		out.println("PollHandler:");
		// Shows Long.MAX_VALUE as the date until run has computed a wake time.
		out.println("   next run:" + new Date(this.iWakeUpTime));
		
		Iterator it = this.iListToPoll.iterator();
		while (it.hasNext()) {
			TPollInfo p = (TPollInfo) it.next();
			p.ListDebugInfo(out);
		}
		out.println("=========");
	}



	private static final class TPollInfo {
		
		
		private File iJDFFile;
		private long iPollInterval;
		private long iLastPolled;

		private String iAc;
		private Object iAcData;

		
		private TPollInfo(JDF_TFileContext fc, long intv, long now) {
			// Entries with a QE id are triggered as "qe" with that id; otherwise they fall back to
			// "hf" with the JDF file as JDFProcessor parks it in the hot folder's wait dir.
			String qeid = fc.getQEId();

			this.iAc = "qe";
			this.iAcData = qeid;
			if (qeid == null) {
				this.iAc = "hf";
				this.iAcData = new File(fc.getHotFolder().getWaitDir(), fc.getJDFFile().getName());
			} 

			this.iPollInterval = intv;
			this.iLastPolled = now;
		}

		
		private long CheckPoll(long now) {
			// Milliseconds left until due; zero or less means overdue.
			return this.iPollInterval - (now - this.iLastPolled);
		}
		
		private synchronized void ListDebugInfo(PrintWriter out) {
			out.print(this.iAc);
			out.print(" ");
			out.print(this.iAcData.toString());
			out.print(" ");
			out.print(this.iPollInterval);
			out.println();
		}

	}

	
}
