// Stand-in for the outside workflow-server product: event-broker client; the broker is not reachable, so a broadcast goes to the listeners of this process whose filters match.
package com.ralletor.bg.core.server.eventbroker;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public class EB_TListener
{
	private static Logger sLogger = Logger.getLogger(EB_TListener.class);

	// the listeners of this process that are not stopped
	private static List<EB_TListener> sListeners = new CopyOnWriteArrayList<EB_TListener>();

	private EB_IHandler iHandler;
	private List<Hashtable> iFilters = new CopyOnWriteArrayList<Hashtable>();

	/**
	 * A listener towards the broker of aServer; it takes part in the broadcasts of this process until Stop.
	 */
	public EB_TListener(String aServer)
	{
		sListeners.add(this);
		sLogger.info("Event broker of " + aServer + " not reachable: events are delivered within this process only.");
	}

	public void SetHandler(EB_IHandler aHandler)
	{
		iHandler = aHandler;
	}

	/**
	 * An event matches the filter when it holds every key of the filter with an equal value.
	 */
	public void AddFilter(Hashtable aFilter)
	{
		iFilters.add(aFilter);
	}

	public void Stop()
	{
		sListeners.remove(this);
	}

	/**
	 * Hands aEvent, in this thread, to the handler of each listener of this process with a matching filter.
	 */
	public void Broadcast(Hashtable aEvent)
	{
		for (EB_TListener li : sListeners)
		{
			EB_IHandler handler = li.iHandler;
			if ((handler != null) && li.Matches(aEvent))
				handler.HandleEvent(aEvent);
		}
	}

	private boolean Matches(Hashtable aEvent)
	{
		for (Hashtable filter : iFilters)
		{
			boolean all = true;
			for (Iterator i = filter.entrySet().iterator(); all && i.hasNext();)
			{
				Map.Entry e = (Map.Entry)i.next();
				all = e.getValue().equals(aEvent.get(e.getKey()));
			}
			if (all)
				return true;
		}
		return false;
	}
}
