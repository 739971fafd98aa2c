// Stand-in for the outside workflow-server product: a blocking pool of resources that a subclass creates, validates and expires.
package com.ralletor.bg.core.server.gen.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public abstract class DB_TResourcePool
{
	private long iExpireMs;
	private int iMin;
	private int iMax;

	// every resource of the pool (idle or checked out) -> its creation time
	private IdentityHashMap<Object, Long> iLive = new IdentityHashMap<Object, Long>();
	// the idle resources, the most recently checked in first
	private LinkedList<Object> iIdle = new LinkedList<Object>();
	// checked-out resources to expire when they come back (ShutDown)
	private Set<Object> iRetired = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
	// resources being created (they count against the maximum)
	private int iCreating;

	/**
	 * @param aExpireMs a resource older than this is expired when it is next checked out or in; 0 or less: never
	 * @param aMin the pool's lower size, as reported by GetDebugInfo
	 * @param aMax at most this many resources exist at once; CheckOut waits while all are checked out
	 */
	public DB_TResourcePool(long aExpireMs, int aMin, int aMax)
	{
		iExpireMs = aExpireMs;
		iMin = aMin;
		iMax = aMax;
	}

	public abstract Object CreateResource();

	public abstract boolean ValidateResource(Object aRes);

	/**
	 * Frees aRes; called by the pool for resources it drops, and by callers after ThrowOut.
	 */
	public abstract void ExpireResource(Object aRes);

	/**
	 * An idle resource that is still valid, else a new one; waits while the maximum is checked out.
	 */
	public Object CheckOut()
	{
		while (true)
		{
			Object res = null;
			boolean create = false;
			synchronized (this)
			{
				while (iIdle.isEmpty() && (iLive.size() + iCreating >= iMax))
				{
					try
					{
						wait();
					}
					catch (InterruptedException e)
					{
						Thread.currentThread().interrupt();
						throw new RuntimeException("Interrupted while waiting for a pooled resource.", e);
					}
				}
				if (!iIdle.isEmpty())
				{
					res = iIdle.removeFirst();
				}
				else
				{
					iCreating++;
					create = true;
				}
			}

			if (create)
			{
				try
				{
					res = CreateResource();
				}
				finally
				{
					synchronized (this)
					{
						iCreating--;
						if (res != null)
							iLive.put(res, Long.valueOf(System.currentTimeMillis()));
						notifyAll();
					}
				}
				return res;
			}

			if (!IsExpired(res) && ValidateResource(res))
				return res;
			Drop(res);
		}
	}

	/**
	 * Gives aRes back for reuse; an expired one is expired instead. A resource the pool does not hold
	 * (e.g. thrown out) is ignored.
	 */
	public void CheckIn(Object aRes)
	{
		synchronized (this)
		{
			if (!iLive.containsKey(aRes) || iIdle.contains(aRes))
				return;
			if (!IsExpired(aRes))
			{
				iIdle.addFirst(aRes);
				notifyAll();
				return;
			}
		}
		Drop(aRes);
	}

	/**
	 * Takes aRes out of the pool, leaving room for a new one; the caller expires it.
	 */
	public synchronized void ThrowOut(Object aRes)
	{
		iLive.remove(aRes);
		iIdle.remove(aRes);
		iRetired.remove(aRes);
		notifyAll();
	}

	public synchronized Object GetDebugInfo()
	{
		Hashtable info = new Hashtable(8);
		info.put("ExpireMs", Long.valueOf(iExpireMs));
		info.put("Min", Integer.valueOf(iMin));
		info.put("Max", Integer.valueOf(iMax));
		info.put("Idle", Integer.valueOf(iIdle.size()));
		info.put("CheckedOut", Integer.valueOf(iLive.size() - iIdle.size()));
		return info;
	}

	/**
	 * Expires the idle resources; those still checked out are expired when they come back. The
	 * pool stays usable.
	 */
	public void ShutDown(boolean aWait)
	{
		List<Object> idle;
		synchronized (this)
		{
			idle = new ArrayList<Object>(iIdle);
			for (Object res : idle)
				iLive.remove(res);
			iIdle.clear();
			iRetired.addAll(iLive.keySet());
			notifyAll();
		}
		for (Object res : idle)
			ExpireResource(res);
	}

	private synchronized boolean IsExpired(Object aRes)
	{
		Long created = iLive.get(aRes);
		if ((created == null) || iRetired.contains(aRes))
			return true;
		return (iExpireMs > 0) && (System.currentTimeMillis() - created.longValue() > iExpireMs);
	}

	private void Drop(Object aRes)
	{
		synchronized (this)
		{
			iLive.remove(aRes);
			iRetired.remove(aRes);
			notifyAll();
		}
		ExpireResource(aRes);
	}
}
