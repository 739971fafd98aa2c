// Stand-in for the outside workflow-server product: builds the alert events sent through the event broker.
package com.ralletor.bg.core.server.eventbroker;

import java.util.Hashtable;

public class EB_TSender
{
	private EB_TSender()
	{
	}

	/**
	 * An alert event: Type "Alerts", Operation "Alert", Source, Item, ID, Message and Data (null
	 * values are left out).
	 */
	public static Hashtable CreateAlertEvent(String aSource, String aItem, Object aID, String aMessage, Object aData)
	{
		Hashtable ev = new Hashtable(12);
		ev.put("Type", "Alerts");
		ev.put("Operation", "Alert");
		Put(ev, "Source", aSource);
		Put(ev, "Item", aItem);
		Put(ev, "ID", aID);
		Put(ev, "Message", aMessage);
		Put(ev, "Data", aData);
		return ev;
	}

	/**
	 * Sets whether the alert must be acknowledged and whether it is kept (null leaves it unset).
	 */
	public static void ConfigAlertEvent(Hashtable aAlert, Boolean aAcknowledge, Boolean aPersistent)
	{
		Put(aAlert, "Acknowledge", aAcknowledge);
		Put(aAlert, "Persistent", aPersistent);
	}

	private static void Put(Hashtable aEv, String aKey, Object aValue)
	{
		if (aValue != null)
			aEv.put(aKey, aValue);
	}
}
