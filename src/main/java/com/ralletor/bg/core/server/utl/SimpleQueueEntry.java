package com.ralletor.bg.core.server.utl;

import java.io.Serializable;

/**
 * One entry of a SimpleQueue; carries a task description of any kind, which may be null.
 */
public class SimpleQueueEntry implements Serializable
{
	/**
	 * For the entry to serialize, this object must be Serializable or null.
	 */
	private Object iTaskDescription;

	public SimpleQueueEntry(Object aTaskDescription)
	{
		iTaskDescription = aTaskDescription;
	}

	public Object GetTaskDescription()
	{
		return iTaskDescription;
	}
}
