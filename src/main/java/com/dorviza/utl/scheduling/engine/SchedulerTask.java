package com.dorviza.utl.scheduling.engine;

import java.util.TimerTask;

/**
 * A task a Scheduler runs at the times its ScheduleIterator gives. Subclasses implement run().
 */
public abstract class SchedulerTask implements Runnable
{
	/** 0 = virgin, 1 = scheduled (set by the Scheduler), 2 = canceled */
	private static final int sStateVirgin = 0;
	private static final int sStateCanceled = 2;

	/** guards the state and the timer task; the Scheduler holds it while it schedules */
	final Object iLock = new Object();

	private int iState = sStateVirgin;
	private TimerTask iTimerTask;

	public abstract void run();

	/**
	 * Cancels this task: it is not run again, and a run already pending is dropped.
	 */
	public void cancel()
	{
		synchronized (iLock)
		{
			// Null before the Scheduler has set a timer task; canceling then only marks the state.
			if (iTimerTask != null)
			{
				iTimerTask.cancel();
			}
			// Canceling twice is harmless: the state stays canceled, and TimerTask.cancel on a
			// canceled task does nothing.
			iState = sStateCanceled;
		}
	}

	/**
	 * The name the Scheduler logs; the class name unless a subclass says otherwise.
	 */
	public String getTaskName()
	{
		return getClass().getName();
	}

	boolean isStateVirgin()
	{
		return iState == sStateVirgin;
	}

	boolean isStateCanceled()
	{
		return iState == sStateCanceled;
	}

	void setState(int aState)
	{
		iState = aState;
	}

	void setTimerTask(TimerTask aTimerTask)
	{
		iTimerTask = aTimerTask;
	}

	TimerTask getTimerTask()
	{
		return iTimerTask;
	}
}
